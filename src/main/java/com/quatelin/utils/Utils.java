/*
 * Static helpers used by the XML and vendor code: stream copying in fixed chunks with optional
 * progress reports, file and classpath-resource copying built on it, a shuffled integer range, an
 * MD5 token, a heap estimate and a system-property dump.
 */
package com.quatelin.utils;

import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.HashType;
import com.quatelin.gui.UpdateableObject;
import com.quatelin.io.VerifiableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class Utils {

	private static final int BUFFER = 2048;

	public static String getRandomData() {

		Random rnd = new Random();

		// Hashes the decimal text of the current time in milliseconds times one random int,
		// divided by another.
		long val = Math.abs(new Date().getTime() * rnd.nextInt(Integer.MAX_VALUE))
				/ rnd.nextInt(Integer.MAX_VALUE);

		return Cryptography.getHash(HashType.MD5, Long.toString(val));
	}

	public static long availableMemory() {
		freeMemory();
		Runtime r = Runtime.getRuntime();
		// Maximum heap minus heap in use, taken after a collection request; e.g. max 512 MB, total
		// 256 MB and free 100 MB give 512 - 156 = 356 MB.
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory()));
	}

	public static void freeMemory() {
		Runtime.getRuntime().gc();
	}

	// Returns a randomly generated sequence from 0 to limit - 1
	public static List<Integer> createRandomSequence(int limit) {
		return Utils.createRandomSequence(0, limit);
	}

	public static List<Integer> createRandomSequence(int start, int limit) {

		List<Integer> randomSequence = new Vector<Integer>(limit);

		Random generator = new Random();

		for (int i = 0; i < limit; i++) {

			// Redraws until the value is new, so the result is a permutation of start to start +
			// limit - 1; start 5 and limit 3 might give [6, 5, 7]. A limit of 0 gives an empty
			// list.
			int rnd = generator.nextInt(limit) + start;

			while (randomSequence.contains(rnd))
				rnd = generator.nextInt(limit) + start;

			randomSequence.add(rnd);
		}

		return randomSequence;
	}

	public static void streamCopy(InputStream in, OutputStream out) throws Exception {
		streamCopy(in, out, null);
	}

	/**
	 * Copies 2048-byte chunks until end of stream, passing the running byte total to update after
	 * each chunk; it only flushes out and closes neither stream.
	 */
	public static void streamCopy(InputStream in, OutputStream out, UpdateableObject update)
			throws Exception {

		try {

			byte buffer[] = new byte[BUFFER];
			int len = 0;

			if (update == null) {

				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);

			} else {

				int total = 0;

				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
					update.setValue(total);
				}
			}

		} finally {
			if (out != null) {
				out.flush();
			}
		}
	}

	public static void streamCopy(ObjectInput in, OutputStream out) throws Exception {
		streamCopy(in, out, null);
	}

	public static void streamCopy(ObjectInput in, OutputStream out, UpdateableObject update)
			throws Exception {

		try {

			byte buffer[] = new byte[BUFFER];
			int len = 0;

			if (update == null) {

				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);

			} else {

				int total = 0;

				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
					update.setValue(total);
				}
			}

		} finally {
			if (out != null) {
				out.flush();
			}
		}
	}

	/* Copy Methods */
	public static void fileCopy(File src, File dest) throws Exception {

		// Copying a file onto itself is skipped, since opening dest for output would truncate src
		// before it is read.
		if (src.getPath().equalsIgnoreCase(dest.getPath()))
			return;

		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);

		streamCopy(in, out);

		out.flush();
		out.close();
		in.close();
	}

	public static void resourceCopy(URL resource, File dest) throws Exception {

		InputStream in = null;
		OutputStream out = null;

		VerifiableDataObject newFile;

		boolean needToUpdate = true;

		try {

			// An existing dest is kept when verify accepts it against the resource's MD5;
			// otherwise it is deleted and written afresh.
			if (dest.exists()) {

				in = resource.openStream();
				newFile = new VerifiableDataObject(dest);
				newFile.setComparativeHash(Cryptography.getHash(HashType.MD5, in));
				// Closed here because in is reassigned below, and the finally block closes only
				// the last stream.
				in.close();

				if (newFile.verify())
					needToUpdate = false;
				else
					dest.delete();
			}

			if (needToUpdate) {

				in = resource.openStream();
				out = new FileOutputStream(dest);

				streamCopy(in, out);

			}

		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	public static void listSystemProperties() {

		Properties props = System.getProperties();
		for (Object key : props.keySet()) {
			System.out.println(key + " = " + props.getProperty((String) key));
		}

	}
}
