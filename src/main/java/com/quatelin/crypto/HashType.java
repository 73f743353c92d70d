package com.quatelin.crypto;

/**
 * Enumeration of hash types supported.
 */
public enum HashType {
	SHA1("SHA-1"), MD5("");
	
	private String scheme = null;
	
	private HashType(String scheme) {
		this.scheme = scheme;
	}
	
	public String toString() {
		return scheme;
	}
	
}
