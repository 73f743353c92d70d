package com.quatelin.net.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Every URL built on this handler opens a connection over the same InputStream, whatever its path,
 * so all such connections share one stream and its read position.
 */
public class DynamicURLStreamHandler extends URLStreamHandler {

	/**
	 * Local InputStream.
	 */
	private InputStream in = null;

	/**
	 * Public constructor which takes a dynamic object (i.e. a resource). When
	 * URLs are constructed using this handler, they retrieve resources from the
	 * current InputStream.
	 * 
	 * @param in
	 *            the InputStream from which the resource is to be read.
	 */
	public DynamicURLStreamHandler(InputStream in) {
		this.in = in;
	}// PUBLIC CONSTRUCTOR

	/**
	 * Constructs a URLConnection object for use by DynamicURLStreamHandler.
	 * 
	 * @param url
	 *            used in subclasses
	 * 
	 * @throws IOException
	 *             if there is a problem locating the resource
	 * 
	 * @return a URLConnection object which can be used to read resource
	 *         represented by this URLStreamHandler.
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		// The url argument is ignored; only the stored stream is used.
		return new DynamicURLConnection(in);
	}// PROTECTED METHOD openConnection
}// PUBLIC CLASS DynamicURLStreamHandler
