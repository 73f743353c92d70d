package com.quatelin.os;

/**
 * The native process interface. PID handling.
 */
public interface NativeProcess {
	/**
	 * Delay before termination testing.
	 */
	public final static int DELAY = 0;
	/**
	 * Default uninitialized state for PID values.
	 */
	public final static int UNINIT = -9999;

	/**
	 * Unsuccessful.
	 */
	public final static int FAIL = 9999;

	/**
	 * Get the native PID of this <code>Process</code>.
	 * 
	 * @return the native PID of this Process
	 */
	public int getPID();

}// PUBLIC INTERFACE NativeProcess
