package com.quatelin.net.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>
 * Simple URLConnection class specific to resource objects represented by a res
 * protocol.
 * </p>
 * <p>
 * The resource is looked up through the ClassLoader given to this connection,
 * using the URL with the "res:" prefix removed.
 * </p>
 * 
 * <pre>
 * ClassLoader classLoader = this.getClass().getClassLoader();
 * if (classLoader != null) {
 * 	resURL = new URL(null, ResURLConnection.RES_PROTOCOL + resource, new ResURLStreamHandler(classLoader));
 * }
 * </pre>
 * 
 * @see URL
 * @see URLConnection
 * 
 * @see ResURLStreamHandler
 */
public class ResURLConnection extends URLConnection {
	/**
	 * The "res" protocol handled by this ResURLConnection.
	 */
	public static final String RES_PROTOCOL = "res:";

	/**
	 * The local class loader.
	 */
	private ClassLoader loader = null;

	/**
	 * <p>
	 * Protected constructor that takes only a URL. No class loader is set.
	 * </p>
	 * 
	 * @param url
	 *            the url representing resource.
	 */
	protected ResURLConnection(URL url) {
		super(url);
	}// PROTECTED CONSTRUCTOR

	/**
	 * <p>
	 * Constructor that takes a URL and a ClassLoader.
	 * </p>
	 * 
	 * @param url
	 *            the url representing resource.
	 * 
	 * @param loader
	 *            the ClassLoader to be used when retrieving resources.
	 */
	public ResURLConnection(URL url, ClassLoader loader) {
		super(url);

		this.loader = loader;
	}// PUBLIC CONSTRUCTOR

	/**
	 * <p>
	 * For a ResURLConnection, all parameters are already set. This method is an
	 * empty method that does nothing.
	 * </p>
	 */
	public void connect() throws IOException {
		return;
	}// PUBLIC METHOD connect

	/**
	 * <p>
	 * Retrieve the resource represented by this connection's URL as an
	 * InputStream.
	 * </p>
	 * 
	 * @return an InputStream of the resource object
	 */
	public InputStream getInputStream() {
		// The prefix is stripped only when the external form starts with "res:" exactly. For
		// example, "res:img/a.png" is looked up as "img/a.png".
		String url = getURL().toExternalForm();
		if (url.startsWith(ResURLConnection.RES_PROTOCOL)) {
			url = url.substring(ResURLConnection.RES_PROTOCOL.length());
		}
		// This needs the two-argument constructor. With the URL-only constructor, loader stays
		// null and this call throws NullPointerException. A resource the loader cannot find yields
		// null.
		return loader.getResourceAsStream(url);
	}// PUBLIC METHOD getInputStream
}// PUBLIC CLASS ResURLConnection
