package com.quatelin.crypto;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Creates random keys.
 */
public class KeyGenerator {
	
	/**
	 * return a random key.
	 * @return the MD5 hash of a random amount of random data.
	 * @throws Exception on error.
	 */
	public static final String createRandomKey() throws Exception {
		Random generator = new SecureRandom();

		// At least 16 bytes, so the key never comes from empty or nearly empty data
		byte[] rndBytes = new byte[16 + generator.nextInt(1024)];
		
		generator.nextBytes(rndBytes);
		
		return Cryptography.getHash(HashType.MD5, Cryptography.convertToHex(rndBytes));
	} 
}
