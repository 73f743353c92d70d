package com.quatelin.io;

import java.text.DecimalFormat;
import java.util.UUID;

public class FileUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	/**
	 * @return the size in the largest unit of 1024 that keeps it at 1 or more, e.g. "1.5 KB"
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes both give "0 B", which also keeps log10 off 0 and negatives.
		if (size <= 0)
			return "0 B";
		// For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, so unit 1 and "1.5 KB".
		// Long.MAX_VALUE gives unit 6, the last entry of UNITS.
		int unit = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + UNITS[unit];
	}

	/**
	 * @return a file name not given before, ending with the suffix
	 */
	public static String generateFileName(String suffix) {
		return UUID.randomUUID().toString() + suffix;
	}
}
