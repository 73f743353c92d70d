package com.quatelin.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * A suite of utilities for modifying binary files using streams
 * and char arrays; This utility class uses stream abstractions
 * so operations can be chained together.
 * 
 */
public class BinaryUtils {
	
	/** Buffer size used for streaming content */
	private static final int BUFFER = 2048;
	
	/**
	 * This method performs simple in-place text replacement
	 * for the specified keys and values. The constraint is 
	 * that the replacement string length must be less than 
	 * or equal to the search string length.
	 * 
	 * @param file
	 * @param search string
	 * @param replace string
	 * @throws Exception 
	 * 
	 * @see #binaryTextReplace(InputStream, OutputStream, HashMap)
	 */
	public static void inject(File file, String search, String replace) throws Exception {
		// The whole file is read into memory before it is rewritten, so the file is opened for
		// writing only after reading ends.
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			binaryTextReplace(fis, buffer, search, replace);
			fis.close();
			// This stream is not closed here.
			FileOutputStream output = new FileOutputStream(file);
			Utils.streamCopy(new ByteArrayInputStream(buffer.toByteArray()), output);

		} finally {
			if (fis != null)
				fis.close();
			if (buffer != null)
				buffer.close();
		}
	}
	
	/**
	 * This method performs a simple binary text replacement, reading
	 * the stream as ISO-8859-1 text.
	 * 
	 * <u>Constraint:</u> Replacement String length no longer than Search String length</p>
	 * 
	 * @param in Binary input stream
	 * @param out Binary output stream
	 * @param toReplace String to search for, must appear
	 * entirely in ISO-8859-1 encoding in the binary file, cannot be
	 * null.
	 * @param replaceWith String to replace with, must appear
	 * entirely in ISO-8859-1 encoding in the binary file, cannot be
	 * null.
	 * @throws Exception 
	 */
	public static void binaryTextReplace(InputStream in, 
								  OutputStream out,
								  String toReplace, 
								  String replaceWith) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(toReplace, replaceWith);
		binaryTextReplace(in, out, map);
	}
	
	/**
	 * This method performs a simple binary text replacement, reading
	 * the stream as ISO-8859-1 text. Shorter replacements are padded
	 * with zero characters up to the search string length.
	 * 
	 * <u>Constraint:</u> Replacement String length no longer than Search String length</p>
	 * 
	 * @param in Binary input stream
	 * @param out Binary output stream
	 * @param replacementSet Map of search strings to replacement strings,
	 * all of which must appear entirely in ISO-8859-1 encoding in the
	 * binary file, cannot be null.
	 * @throws Exception 
	 */
	public static void binaryTextReplace(InputStream in, 
								  OutputStream out, 
								  HashMap<String, String> replacementSet) throws Exception {
		InputStreamReader isr = null;
		try {
			
			for (String key : replacementSet.keySet()) {
				// Checked before reading anything, so a too-long replacement leaves the streams
				// unread.
				if (replacementSet.get(key).length() > key.length())
					throw new Exception("Replacement string: " + replacementSet.get(key) +
							"is longer than search string: " + key);
			}
			
			Set<String> keySet = replacementSet.keySet();
					
			char buffer[] = new char[BUFFER];
			
			// copy the stream to binary buffer
			CharArrayWriter caw = new CharArrayWriter(in.available());
			// ISO-8859-1 maps every byte to one char and back, so untouched bytes survive the
			// round trip.
			isr = new InputStreamReader(in, "ISO-8859-1");
			int count;
			while ((count = isr.read(buffer)) != -1) {
				caw.write(buffer, 0, count);
			}
			
			isr.close();
			
			String dataString = caw.toString();
			
			for (String key : keySet) {
				String replaceWith = replacementSet.get(key);
				// The new array starts as zero chars, so "abc" replaced by "x" writes 'x' and two
				// zero bytes, keeping the file length.
				char[] paddedReplacement = new char[key.length()];
				replaceWith.getChars(0, replaceWith.length(), paddedReplacement, 0);
				
				// Keys apply one after another in HashMap order, so one replacement's output can
				// be matched by a later key.
				dataString = dataString.replace(key, new String(paddedReplacement));
			}
						
			// write out the data
			out.write(dataString.getBytes("ISO-8859-1"));
			out.flush();
			
		} catch (Exception e) {
			throw e;
		} finally {
			// The caller's input stream is always closed, even on success.
			if (in != null)
				in.close();
			if (isr != null)
				isr.close();
		}

	}
}
