/*
 * Encrypts and decrypts data with XTEA over 8-byte blocks. setKey turns the key string into ints
 * of four bytes each, taken from a raw hash of its bytes, and encipher and decipher index four of
 * them. Byte arrays are transformed in place: each block is read as two big-endian ints, run
 * through the rounds of _iterationSpec, and written back. Padding goes only on the last chunk. The
 * stream methods read full BUFFER-sized chunks, so only the final chunk is short. Decryption holds
 * one chunk back so that only the final one is depadded.
 */
package com.quatelin.crypto;

import com.quatelin.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * XTEA Encrypter implementation.
 */
public class XTEAEncrypter implements Encrypter  {

	private static final int BLOCK_SIZE = 8;
	/**
	 * Standard XTEA key-schedule constant, added to the running sum once per round.
	 */
	private static final int DELTA = 0x9e3779b9;
	/**
	 * Each initial sum is DELTA times the round count, truncated to 32 bits: 32 × 0x9E3779B9 =
	 * 0x13C6EF3720, giving 0xC6EF3720. This is the sum encipher ends with, where decipher starts.
	 */
	public static final IterationSpec ITERATIONS8 =  new IterationSpec(8, 0xf1bbcdc8);
	public static final IterationSpec ITERATIONS16 = new IterationSpec(16, 0xe3779b90);
	public static final IterationSpec ITERATIONS32 = new IterationSpec(32, 0xc6ef3720);
	public static final IterationSpec ITERATIONS64 = new IterationSpec(64, 0x8dde6e40);
	
	/**
	 * encipher and decipher share this spec, so data deciphers correctly only with the same round
	 * count it was enciphered with.
	 */
	private final IterationSpec _iterationSpec = ITERATIONS32;

	private int[] _key = null;

	public XTEAEncrypter() {
	}

	/**
	 * Constructor. Using the supplied key, return an XTEAEncrypter that uses the XTEA Encryption.
	 * @param key The key used to encrypt. UTF-8 is used.
	 * @throws Exception on error.
	 */
	public XTEAEncrypter(String key) throws Exception {
		// The scheme is ignored by setEncryptionInformation, so null is passed.
		setEncryptionInformation(null, key);
	}


	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#setEncryptionInformation(com.quatelin.crypto.EncryptionScheme, java.lang.String)
	 */
	@Override
	public void setEncryptionInformation(EncryptionScheme scheme,
			String key) throws Exception {
		setKey(key);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#encrypt(java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void encrypt(InputStream in, OutputStream out) throws Exception {
		
		if(in == null || out == null) {
			throw new Exception("Null stream");
		}
		
		byte[] buffer = new byte[BUFFER];
		int count;
		boolean padded = false;
		
		// Full chunks are enciphered unpadded, so BUFFER must be a multiple of BLOCK_SIZE for
		// byte2int to stay in range.
		while((count = fill(in, buffer)) != -1) {

			if(count < buffer.length) {
				byte[] finalBuffer = new byte[count];
				for(int i = 0; i < count; i++) {
					finalBuffer[i] = buffer[i];
				}
				
				out.write(encrypt(finalBuffer, true));
				padded = true;
			}
			else {
				out.write(encrypt(buffer, false));	
			}
			
			Thread.yield();
		}
		
		if(!padded) {
			// Runs when the stream length is zero or an exact multiple of BUFFER. A padding-only
			// block is then still written, and decrypt's final depad needs it.
			out.write(encrypt(new byte[0], true));
		}
		
		out.flush();
		
	}

	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#decrypt(java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void decrypt(InputStream in, OutputStream out) throws Exception {
		
		if(in == null || out == null) {
			throw new Exception("Null stream");
		}
		
		byte[] buffer = new byte[BUFFER];
		byte[] lastBuffer = null;
		
		int count;
		
		// Writes the previous chunk only after another one is read, so the last chunk reaches the
		// depad call below.
		while((count = fill(in, buffer)) != -1) {
			if(lastBuffer != null) {
				out.write(decrypt(lastBuffer, false));
			}

			lastBuffer = new byte[count];
			for(int i = 0; i < count; i++) {
				lastBuffer[i] = buffer[i];
			}
		}
		
		// An empty stream leaves lastBuffer null, and decrypt then throws "Null byte array".
		out.write(decrypt(lastBuffer, true));
		out.flush();
		
	}

	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#encrypt(java.lang.String)
	 */
	@Override
	public String encrypt(String data) throws Exception {
		return new String(encrypt(data.getBytes(Cryptography.ENCODING)));
	}

	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#encrypt(byte[])
	 */
	@Override
	public byte[] encrypt(byte[] buffer) throws Exception {
		return encrypt(buffer, true);
	}

	public byte[] encrypt(byte[] buffer, boolean pad) throws Exception {

		if (buffer == null) {
			throw new Exception("Null byte array");
		}

		if(pad) {
			buffer = ByteUtils.pad(buffer, BLOCK_SIZE);
		}

		int[] asInt = new int[2];
		// Without padding, the buffer length must be a multiple of BLOCK_SIZE or byte2int reads
		// past the end.
		for (int i = 0; i < buffer.length; i += BLOCK_SIZE) {
			byte2int(buffer, i, asInt);
			encipher(asInt);
			int2byte(asInt, i, buffer);
		}

		return buffer;
	}

	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#decrypt(java.lang.String)
	 */
	@Override
	public String decrypt(String data) throws Exception {
		return new String(decrypt(data.getBytes(Cryptography.ENCODING)));
	}

	/* (non-Javadoc)
	 * @see com.quatelin.crypto.Encrypter#decrypt(byte[])
	 */
	@Override
	public byte[] decrypt(byte[] buffer) throws Exception {
		return decrypt(buffer, true);
	}

	public byte[] decrypt(byte[] buffer, boolean depad) throws Exception {

		if (buffer == null) {
			throw new Exception("Null byte array");
		}

		if(_key == null) {
			throw new Exception("No encryption key set");
		}

		int[] asInt = new int[2];
		for (int i = 0; i < buffer.length; i += BLOCK_SIZE) {
			byte2int(buffer, i, asInt);
			decipher(asInt);
			int2byte(asInt, i, buffer);
		}

		return depad ? ByteUtils.depad(buffer) : buffer;
	}

	/**
	 * Reads until the buffer is full or the stream ends, so only the last chunk of a stream is short.
	 * @return the number of bytes read, or -1 at the end of the stream.
	 */
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int count = in.read(buffer);
		int n;
		// Stops at the first -1 and keeps the partial count; the next call then returns -1.
		while(count > 0 && count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1) {
			count += n;
		}
		return count;
	}

	public void setKey(String key) throws Exception {

		if(key == null) {
			throw new Exception("Null key");
		}

		// ikey gets one int per four hash bytes. encipher and decipher index _key with & 3, so at
		// least four ints are needed.
		byte[] bkey = Cryptography.getRawHash(HashType.MD5, key.getBytes(Cryptography.ENCODING));
		int[] ikey = new int[bkey.length / 4];

		for (int i = 0; i < ikey.length; i++) {
			ikey[i] = ByteUtils.byte2int(bkey, i * 4);
		}

		_key = ikey;
	}

	/**
	 * Big-endian: bytes 01 02 03 04 give res[0] = 0x01020304.
	 */
	private void byte2int(byte[] bytes, int offset, int[] res) {
		res[0] = ((bytes[offset] & 0xff) << 24) | ((bytes[offset+1] & 0xff) << 16) |
		((bytes[offset+2] & 0xff) << 8) | (bytes[offset+3] & 0xff);
		res[1] = ((bytes[offset+4] & 0xff) << 24) | ((bytes[offset+5] & 0xff) << 16) |
		((bytes[offset+6] & 0xff) << 8) | (bytes[offset+7] & 0xff);
	}


	private void int2byte(int[] i, int offset, byte[] res) {
		res[offset] = (byte) ((i[0] & 0xff000000) >>> 24);
		res[offset+1] = (byte) ((i[0] & 0xff0000) >>> 16);
		res[offset+2] = (byte) ((i[0] & 0xff00) >>> 8);
		res[offset+3] = (byte) (i[0] & 0xff);

		res[offset+4] = (byte) ((i[1] & 0xff000000) >>> 24);
		res[offset+5] = (byte) ((i[1] & 0xff0000) >>> 16);
		res[offset+6] = (byte) ((i[1] & 0xff00) >>> 8);
		res[offset+7] = (byte) (i[1] & 0xff);
	}


	private void encipher(int[] block) {
		int n=_iterationSpec._iterations; 
		int y=block[0]; 
		int z=block[1]; 

		int delta_sum=0;

		while (n-- > 0) {
			// Precedence makes this ((shifts + z) ^ (key + sum)). The key index comes from the
			// sum's low two bits before DELTA is added, and from bits 11 and 12 after it; the
			// first round uses _key[0], then _key[3].
			y += (z << 4 ^ z >> 5) + z ^ _key[delta_sum & 3] + delta_sum; 
			delta_sum += DELTA; 
			z += (y << 4 ^ y >> 5) + y ^ _key[delta_sum>>11 & 3] + delta_sum; 
		}

		block[0]=y;
		block[1]=z;
	}

	private void decipher(int[] e_block) {
		// Starts from the sum encipher ends with and undoes its two steps in reverse order, so
		// each key index matches its round.
		int delta_sum = _iterationSpec._deltaSumInitial;
		int n = _iterationSpec._iterations; 
		int y = e_block[0]; 
		int z = e_block[1]; 

		while (n-- > 0) {
			z -= (y << 4 ^ y >> 5) + y ^ _key[delta_sum>>11 & 3] + delta_sum; 
			delta_sum -= DELTA;
			y -= (z << 4 ^ z >> 5) + z ^ _key[delta_sum & 3] + delta_sum; 
		} 

		e_block[0] = y; 
		e_block[1] = z;
	}
	
	/**
	 * Pairs a round count with the sum reached after that many rounds.
	 */
	public static final class IterationSpec {
		int _iterations;
		int _deltaSumInitial;
		
		IterationSpec(int iterations, int deltaSumInitial) {
			_iterations = iterations;
			_deltaSumInitial = deltaSumInitial;
		}
	}
}
