package com.quatelin.mobile.application;

/**
 * Thrown when the application context is not available.
 */
public class AndroidApplicationException extends Exception {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMessage() {
		return "No application context is available.";
	}
}
