package com.quatelin.utils;

/**
 * The ByteSwapper class provides a means of re-arranging the bytes
 * of each value in an array into a new order.
 * 
 */
public class ByteSwapper {

	/**
	 * Instantiate a new ByteSwapper object,
	 * the array's order will be in order 0 <= x < array.length.
	 * 
	 * @throws Exception 
	 */
	public ByteSwapper(int[] byteOrder) throws Exception {
		setByteOrder(byteOrder);
	}
	
	/** The order in which the bytes of one array should be re-arranged
	 *  to the other.
	 */
	private int[] byteOrder;
	
	/**
	 * Set the byte order to be used when swapping between array objects.
	 * The order must be an array of integers within the range of
	 * 0:byteOrder.length -1. Violating this condition results in
	 * an exception.
	 * 
	 * @throws Exception
	 */
	public void setByteOrder(int[] byteOrder) throws Exception {
		// Each value is range checked but duplicates pass, so {0,0} copies one byte into both
		// places.
		for (int i = 0; i < byteOrder.length; i++) {
			if (byteOrder[i] < 0 || byteOrder[i] > (byteOrder.length - 1))
				throw new Exception("The provided byte order is invalid. Order must contain numbers " +
						"0 through byteOrder.length -1");
		}
		
		// The array is kept by reference; later changes by the caller alter the order used.
		this.byteOrder = byteOrder;
	}
	
	/**
	 * Get the byte order of this ByteSwapper
	 * @return int[] containing a byte's order
	 */
	public int[] getByteOrder() {
		return this.byteOrder;
	}

	/**
	 * Perform byte swapping
	 * 
	 * @param data
	 * @throws Exception 
	 */
	public void swap(long[] data) throws Exception {
		// Byte 0 is the most significant; output position k takes input byte byteOrder[k], so
		// {7,6,5,4,3,2,1,0} reverses endianness.
		if (byteOrder.length != 8)
			throw new Exception("Byte order must contain 8 values");
		
		long p[] = new long[8];
		
		for (int i = 0; i < data.length; i++) {
			// The mask drops sign extension from the arithmetic shift.
			p[0] = (data[i] >> 56) & 0xff;
			p[1] = (data[i] >> 48) & 0xff;
			p[2] = (data[i] >> 40) & 0xff;
			p[3] = (data[i] >> 32) & 0xff;
			p[4] = (data[i] >> 24) & 0xff;
			p[5] = (data[i] >> 16) & 0xff;
			p[6] = (data[i] >> 8) & 0xff;
			p[7] = (data[i] >> 0) & 0xff;
						
			// re-assemble the data in the new byte order
			data[i] =	(p[byteOrder[0]] << 56) | 
				 		(p[byteOrder[1]] << 48) | 
				 		(p[byteOrder[2]] << 40) | 
				 		(p[byteOrder[3]] << 32) | 
				 		(p[byteOrder[4]] << 24) | 
				 		(p[byteOrder[5]] << 16) | 
				 		(p[byteOrder[6]] << 8) | 
				 		(p[byteOrder[7]] <<  0) ;
		}
		
	}
	
	/**
	 * Perform byte swapping
	 * 
	 * @param data
	 * @throws Exception 
	 */
	public void swap(int[] data) throws Exception {
		if (byteOrder.length != 4)
			throw new Exception("Byte order must contain 4 values");
		
		int p[] = new int[4];
		
		for (int i = 0; i < data.length; i++) {
			p[0] = (data[i] >> 24) & 0xff;
			p[1] = (data[i] >> 16) & 0xff;
			p[2] = (data[i] >> 8) & 0xff;
			p[3] = (data[i] >> 0) & 0xff;
						
			// re-assemble the data in the new byte order
			data[i] =	(p[byteOrder[0]] << 24) | 
				 		(p[byteOrder[1]] << 16) | 
				 		(p[byteOrder[2]] << 8) | 
				 		(p[byteOrder[3]] <<  0) ;
		}
		
	}

	/**
	 * Perform byte swapping using a short array
	 * 
	 * @param data
	 * @throws Exception 
	 */
	public void swap(short[] data) throws Exception {
		if (byteOrder.length != 2)
			throw new Exception("Byte order must contain 2 values");
		
		int p[] = new int[2];
		
		for (int i = 0; i < data.length; i++) {
			// data[i] is sign-extended to int, so the mask keeps only the low eight bits.
			p[0] = (data[i] >> 8) & 0xff;
			p[1] = (data[i] >> 0) & 0xff;
						
			// re-assemble the data in the new byte order
			data[i] =	(short)((p[byteOrder[0]] << 8) | 
				 		(p[byteOrder[1]] << 0) );
		}
	}
}
