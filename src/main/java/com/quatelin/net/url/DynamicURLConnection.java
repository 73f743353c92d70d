package com.quatelin.net.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A connection with no URL that serves one InputStream supplied up front. Every call to
 * getInputStream returns that same stream, which may be null.
 */
public class DynamicURLConnection extends URLConnection {
	/**
	 * The "dynamic" protocol handled by this DynamicURLConnection.
	 */
	public static final String PROTOCOL = "dynamic:";

	/**
	 * The local InputStream
	 */
	private InputStream inputStream = null;

	/**
	 * Protected constructor that takes a null URL
	 */
	protected DynamicURLConnection() {
		// With a null URL, getURL() on this connection returns null.
		super(null);
	}// PROTECTED CONSTRUCTOR

	/**
	 * Constructor that takes an InputStream
	 * 
	 * @param in
	 *            usable InputStream representing resource
	 */
	public DynamicURLConnection(InputStream in) {
		this();
		this.inputStream = in;

	}// PUBLIC CONSTRUCTOR

	/**
	 * For a DynamicURLConnection, all parameters are already set. This method
	 * is an empty method that does nothing.
	 */
	public void connect() throws IOException {
		return;
	}// PUBLIC METHOD connect

	/**
	 * Retrieve the InputStream given to this connection.
	 * 
	 * @return an InputStream of the resource object
	 */
	public InputStream getInputStream() {
		return inputStream;
	}// PUBLIC METHOD getInputStream
}// PUBLIC CLASS DynamicURLConnection
