/*
 * Stand-in for the Facebook Android SDK's FacebookError (sign-in service; no SDK with the members
 * the code calls is served): an error the Graph API returns. This stand-in reaches no Graph server,
 * so nothing raises it.
 */
package com.facebook.android;

/**
 * Unlike the SDK's FacebookError, this has no message, type or code.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
