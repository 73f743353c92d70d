/*
 * Checked exception with an optional message, so any method that throws it must declare it and
 * callers must handle it.
 */
package com.quatelin.antivirus.engine.exceptions;

public class ScanInProgressException extends Exception {

	private static final long serialVersionUID = -2870414749736228196L;

	public ScanInProgressException() {

	}

	public ScanInProgressException(String message) {
		super(message);
	}
}
