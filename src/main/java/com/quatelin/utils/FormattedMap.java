/*
 * Formats a HashMap as text: toString writes every entry as key, key-value delimiter, value, pair
 * delimiter, with "=" and "," as defaults that the setters can change.
 */
package com.quatelin.utils;

import java.util.HashMap;

public class FormattedMap<K,V> extends HashMap<K, V> {

	private static final long serialVersionUID = 698364419081130661L;
	
	private String keyValueDelimeter = "=";
	private String pairDelimeter = ",";
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		// The delimiters are read through the getters rather than the fields, so a subclass that
		// overrides a getter changes the output.
		String keyValueDelimeter = getKeyValueDelimeter();
		String pairDelimeter = getPairDelimeter();
		
		for (K k : keySet()) {
			// The pair delimiter follows every entry, including the last, so entries a to 1 and b
			// to 2 give "a=1,b=2," in whatever order keySet yields.
			buf.append(k).append(keyValueDelimeter).append(get(k)).append(pairDelimeter);
		}
		
		return buf.toString();
	}

	/**
	 * @return the keyValueDelimeter
	 */
	public String getKeyValueDelimeter() {
		return keyValueDelimeter;
	}

	/**
	 * @param keyValueDelimeter the keyValueDelimeter to set
	 */
	public void setKeyValueDelimeter(String keyValueDelimeter) {
		this.keyValueDelimeter = keyValueDelimeter;
	}

	/**
	 * @return the pairDelimeter
	 */
	public String getPairDelimeter() {
		return pairDelimeter;
	}

	/**
	 * @param pairDelimeter the pairDelimeter to set
	 */
	public void setPairDelimeter(String pairDelimeter) {
		this.pairDelimeter = pairDelimeter;
	}
}
