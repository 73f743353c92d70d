package com.quatelin.utils;

import java.util.Random;

/**
 * Data encoding utilities for converting integer bytes to decimal
 * values, padding, and data generation.
 * 
 */
public final class ByteUtils {
	
	/**
	 * Convert a byte to the unsigned integer range of the value
	 * @param b
	 */
    public static int uByteToInt(byte b) {
        // Masking removes sign extension, e.g. (byte)-1 gives 255.
        return b & 0xff;
    }
	
	/**
	 * Read a big-endian integer from four bytes starting at the given offset.
	 * 
	 * @param msg
	 * @param offset
	 * 
	 * @return the integer formed by the four bytes
	 */
	public static int byte2int(byte[] msg, int offset) throws Exception {
		int k = 0;
		// A negative offset passes this check and throws ArrayIndexOutOfBoundsException below.
		if (msg.length < (offset + 4))
			throw new Exception("Offset + 4 will be out of range");
		
		k = ((msg[offset + 0] & 0xff) << 24) |
			((msg[offset + 1] & 0xff) << 16) |
			((msg[offset + 2] & 0xff) << 8) | 
			((msg[offset + 3] & 0xff));
		
		return k;
	}
	
	/**
	 * Pad data in a byte array according to the specified block
	 * size of the array.
	 * 
	 * @param dataToPad
	 * @param blockSize
	 * @throws Exception 
	 */
	public static byte[] pad(byte[] dataToPad, int blockSize) throws Exception {
		// Each pad byte stores the count, so it must fit one unsigned byte; blockSize of zero or
		// less is not rejected.
		if (blockSize > 255)
			throw new Exception("Padding block size too large, must be <= 255");
		
		// compute the number of padding bytes
		int num = blockSize - dataToPad.length % blockSize;
				
		// Only reached when length is a multiple of blockSize; then a full block is added, e.g. 16
		// bytes with block 16 gets 16 bytes of value 16.
		if (num == 0)
			num = blockSize;
				
		byte[] padded = new byte[dataToPad.length + num];
		byte value = (byte)(num);
		
		for (int i = 0; i < dataToPad.length; i++) {
			padded[i] = dataToPad[i];
		}
		
		for (int i = dataToPad.length; i < padded.length; i++)
			padded[i] = value;
		
		return padded;
	}

	/**
	 * Remove padding from data in a byte array; the last byte gives
	 * the number of padding bytes.
	 * 
	 * @param padded
	 * 
	 * @throws Exception
	 */
	public static byte[] depad(byte[] padded) throws Exception {
		// figure out how much padding needs to be removed (i.e., extract the
		// last 'length'
		// The byte is read unsigned, so counts of 128 to 255 from pad are kept.
		int num = uByteToInt(padded[padded.length - 1]);
		if (num < 1)
			throw new Exception("Padding exception, < 1");
		
		// Checks the last num-1 bytes; the byte at length-num is never compared.
		for (int i = padded.length - 1; i > padded.length - num; i--) {
			if (padded[i] != padded[padded.length - 1])
				throw new Exception("Padding exception");
		}
		
		byte[] depadded = new byte[padded.length - num];
		for (int i = 0; i < padded.length - num; i++)
			depadded[i] = padded[i];
		
		return depadded;
	}
	
	/**
	 * java.util.Random is not a cryptographic source.
	 */
	public static byte[] generateRandomData(int length) {
		Random random = new Random();
		byte[] data = new byte[length];
		random.nextBytes(data);
		return data;
	}
	
	/**
	 * Bytes are summed as signed values, so 0xff counts as -1.
	 */
	public static int sumBytes(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes) {
			sum += b;
		}
		return sum;
	}
}
