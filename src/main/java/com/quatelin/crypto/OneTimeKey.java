/*
 * Derives keys from a base string: the salted MD5 hash string's bytes are combined one by one with
 * a fixed per-position mask, and the result is returned as-is by make or mapped onto an alphabet
 * of letters and digits by makeHumanReadable. getRandomData builds 13-character strings from the
 * same alphabet. The static initializer must fill buckets and mask before either method gives
 * meaningful output.
 */
package com.quatelin.crypto;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class  OneTimeKey {

	private static final String SALT = "example-salt";
	// Per position: true keeps the hash byte, false flips its low seven bits.
	private static boolean[] mask = new boolean[32];
	private static final byte[] maskStr = 
		"".getBytes();
	private static byte[] buckets = null;
	
	static {
		
		try {
			// If this throws, buckets stays null and every method that picks from it fails.
			buckets = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes("UTF-8");	
		}
		catch(Exception ignore) {
			
		}
		
		byte one;
		try {
			// Falls back to the platform default charset if UTF-8 is rejected.
			one = "1".getBytes("UTF-8")[0];
		}
		catch(Exception ignore) {
			one = "1".getBytes()[0];
		}
		
		for(int i = 0; i < mask.length; i++) {
			mask[i] =  maskStr[i] == one;
		}
	}
	
	
	public static String getRandomData() throws UnsupportedEncodingException {
		
		// Uses java.util.Random, not SecureRandom, so these strings are predictable from its seed.
		Random r = new Random();
		byte[] b = new byte[13];
        for(int i = 0; i < b.length; i++) {
			b[i] =  buckets[r.nextInt(buckets.length)];
		}
        
        return new String(b, "UTF-8");
		
	}
	
	// Salted MD5 of the base, masked byte by byte.
	public static String make(String base) throws Exception {
		byte[] baseArray = 
			Cryptography.getHash(HashType.MD5, SALT+base).getBytes("UTF-8");

        byte[] retArray = new byte[baseArray.length];
        for(int i = 0; i < retArray.length; i++) {
        	byte b = baseArray[i];
        	// XOR with 0 keeps the byte, and XOR with 127 flips its low seven bits, e.g. 0x61 ^
        	// 0x7F = 0x1E.
        	byte m = (byte)(mask[i] ? 0 : 127);
        	retArray[i] = (byte)(m ^ b);
        }
        
        return new String(retArray, "UTF-8");
	}
	
	// Like make, but maps each masked byte onto the bucket characters.
	public static String makeHumanReadable(String base) throws Exception {
		byte[] baseArray = 
			Cryptography.getHash(HashType.MD5, SALT+base).getBytes("UTF-8");
        byte[] retArray = new byte[baseArray.length];
        char[] charArray = new char[baseArray.length];
        for(int i = 0; i < retArray.length; i++) {
        	byte b = baseArray[i];
        	byte m = (byte)(mask[i] ? 0 : 127);
        	retArray[i] = (byte)(m ^ b);
        	// Values above the 62 buckets are folded: 100 % 62 = 38, read as ".38", 0.38 × 62 =
        	// 23.56, truncated to index 23.
        	charArray[i] = (char)(retArray[i] > buckets.length ? buckets[(int)(Float.valueOf("."+ retArray[i] % buckets.length ).floatValue() * buckets.length)] : buckets[retArray[i]]);
        }
        
        return new String(charArray);
	}
	
}
