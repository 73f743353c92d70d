/*
 * Stand-in for the Facebook Android SDK's DialogError (sign-in service; no SDK with the members the
 * code calls is served): the error a login dialog reports.
 */
package com.facebook.android;

/**
 * Unlike the SDK's DialogError, this has no error code or failing URL.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
