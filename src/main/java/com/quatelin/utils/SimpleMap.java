/*
 * Holds values by key for handing between threads: get and remove block until some thread puts
 * that key.
 */
package com.quatelin.utils;

import java.util.Hashtable;

public class SimpleMap<T,V> {
	private Hashtable<T,V> map = new Hashtable<T,V>();
	
	public synchronized void put(T key,V val) {
		map.put(key, val);
		notifyAll();
	}
	
	public synchronized V get(T key) {
		// Loops because each put wakes waiters for every key.
		while ( !map.containsKey(key)) { 
			try {
				wait();
			} catch ( Exception e ) {}
		}
		
		return map.get(key);
	}
	
	public synchronized V remove(T key) {
		while ( !map.containsKey(key)) {
			try {
				wait();
			} catch ( Exception e ) {}
		}
		
		return map.remove(key);
	}
}
