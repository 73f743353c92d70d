/*
 * Holds the status code, message and URL of a finished download as plain fields.
 */
package com.quatelin.net;

public class BasicNetworkResponse {
	public int responseCode = 0;
	public String url = null;
	public String responseMessage = null;
}
