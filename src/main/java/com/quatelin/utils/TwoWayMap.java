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
		super.put(key, val);
		reverseMap.put(val, key);
		// Returns the new value, not the previous one as HashMap.put does.
		return val;
	}
	
	public void putAll(Map<? extends K,? extends V> map) {
		super.putAll(map);
		for ( K key :map.keySet() ) {
			reverseMap.put(map.get(key), key);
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
		
		boolean b = super.equals(map);
		if ( b ) return b;
		
		// A fallback check that passes when every key in the other map maps to an equal value
		// here, even if this map has more keys.
		for ( Object o : ((AbstractMap)map).keySet() ) {
			if ( !( this.containsKey(o) && get(o).equals(((AbstractMap)map).get(o)))) {
				return false;
			}
		}

		return true;
	}

}
