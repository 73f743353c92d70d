package com.quatelin.utils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class TwoWayMap<K,V> extends HashMap<K,V> {
	
	private static final long serialVersionUID = -2084405339486687089L;

	/**
	 * If two keys have the same value, the reverse lookup returns only the last key put.
	 */
	private HashMap<V,K> reverseMap = new HashMap<V,K>();
	
	public V put(K key, V val) {
		V old = super.put(key, val);
		// The old value's reverse entry goes, unless another key has taken it over since.
		K oldKey = reverseMap.get(old);
		if ( oldKey == key || (oldKey != null && oldKey.equals(key)) ) {
			reverseMap.remove(old);
		}
		reverseMap.put(val, key);
		// Returns the new value, not the previous one as HashMap.put does.
		return val;
	}
	
	public void putAll(Map<? extends K,? extends V> map) {
		for ( K key :map.keySet() ) {
			put(key, map.get(key));
		}
	}
	
	public V remove(Object key) {
		if ( containsKey(key) ) {
			// Clears the reverse entry first, while the key's value can still be looked up.
			reverseMap.remove(get(key));
		}
		return super.remove(key);
	}
	
	public void clear() {
		super.clear();
		reverseMap.clear();
	}
	
	public K getKey(V value) {
		return reverseMap.get(value);
	}
	
	public boolean equals(Object map) {
		if ( !(map instanceof AbstractMap) ) {
			return false;
		}
		
		if ( super.equals(map) ) return true;
		
		// A fallback check that passes when both maps hold the same number of keys and every key
		// in the other map maps to an equal value here, null values included.
		if ( size() != ((AbstractMap)map).size() ) {
			return false;
		}
		for ( Object o : ((AbstractMap)map).keySet() ) {
			if ( !( this.containsKey(o) && (get(o) == null ? ((AbstractMap)map).get(o) == null : get(o).equals(((AbstractMap)map).get(o))))) {
				return false;
			}
		}

		return true;
	}

}
