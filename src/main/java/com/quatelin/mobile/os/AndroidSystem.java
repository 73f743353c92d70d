/*
 * Keeps one AndroidSystemHardware, created at class load, and hands it out statically.
 */
package com.quatelin.mobile.os;

public class AndroidSystem {
	
	private static AndroidSystemHardware hardware = new AndroidSystemHardware();
	
	public static AndroidSystemHardware getSystemHardware() {
		return hardware; 
	}
	
}
