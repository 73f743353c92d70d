/*
 * Picks one size from a list of candidate dimensions, comparing candidates by area (width times
 * height), except in EXACT mode, which needs both sides equal.
 */
package com.quatelin.mobile.utils;

import com.quatelin.gui.Dimension;

public class DimensionUtils {

	public static enum SizeMode {
		EXACT, HIGHEST, LOWEST, LESSTHAN_NEAREST, GREATERTHAN_NEAREST
	};

	/**
	 * Returns null when sizes is empty or, in EXACT mode, when nothing matches; comparisons are
	 * strict, so equal areas keep the earliest candidate.
	 */
	public static Dimension getOptimalSize(SizeMode mode, Dimension[] sizes, Dimension reqSize) {
		Dimension size = null;
		int desiredSize = reqSize.width * reqSize.height;
		switch (mode) {
		case EXACT:
			for (Dimension d : sizes) {
				if (d.width == reqSize.width && d.height == reqSize.height) {
					return d;
				}
			}
			break;
		case HIGHEST:
			// Starting at 0 means a candidate with zero area is never chosen.
			int highest = 0;
			for (Dimension d : sizes) {
				if (d.width * d.height > highest) {
					highest = d.width * d.height;
					size = d;
				}
			}
			break;
		case LOWEST:
			int lowest = Integer.MAX_VALUE;
			for (Dimension d : sizes) {
				if (d.width * d.height < lowest) {
					lowest = d.width * d.height;
					size = d;
				}
			}
			break;
		// Largest area not above the request, else the smallest overall: candidates 640x480
		// (307200) and 1280x720 (921600) with request 800x600 (480000) give 640x480, and a request
		// of 320x240 (76800) falls back through LOWEST to 640x480.
		case LESSTHAN_NEAREST:
			int near = 0;
			for (Dimension d : sizes) {
				if (d.width * d.height <= desiredSize && d.width * d.height > near) {
					near = d.width * d.height;
					size = d;
				}
			}
			if (size == null) {
				size = getOptimalSize(SizeMode.LOWEST, sizes, reqSize);
			}
			break;
		// Smallest area not below the request, else the largest overall: with the same candidates
		// a request of 800x600 gives 1280x720.
		case GREATERTHAN_NEAREST:
			near = Integer.MAX_VALUE;
			for (Dimension d : sizes) {
				if (d.width * d.height >= desiredSize && d.width * d.height < near) {
					near = d.width * d.height;
					size = d;
				}
			}
			if (size == null) {
				size = getOptimalSize(SizeMode.HIGHEST, sizes, reqSize);
			}
			break;
		}
		return size;
	}
}
