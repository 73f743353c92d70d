package com.quatelin.mobile.debug;

import android.util.Log;

/**
 * Debug logging that writes to the Android log only while enabled.
 */
public class Debug {
	private static final String TAG = "Debug";
	
	/**
	 * Whether debug messages are written.
	 */
	public static boolean enabled = false;
	
	public static void log(String message) {
		log(TAG, message, null);
	}
	
	public static void log(String tag, String message) {
		log(tag, message, null);
	}
	
	public static void log(String message, Throwable throwable) {
		log(TAG, message, throwable);
	}
	
	public static void log(Throwable throwable) {
		log(TAG, String.valueOf(throwable), throwable);
	}
	
	public static void log(String tag, String message, Throwable throwable) {
		if (enabled) {
			Log.d(tag, String.valueOf(message), throwable);
		}
	}
}
