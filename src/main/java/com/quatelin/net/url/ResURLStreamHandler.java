package com.quatelin.net.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * <p>
 * Simple URLStreamHandler class specific to resource objects represented by a
 * res protocol.
 * </p>
 * <p>
 * A resource is specified by formatting the resource name into a URL with the
 * protocol res: at the front. Connections opened by this handler look up the
 * resource through the injected class loader.
 * </p>
 * 
 * <pre>
 * URL resURL = new URL(null, ResURLConnection.RES_PROTOCOL + resource, new ResURLStreamHandler(classLoader));
 * </pre>
 * 
 * @see URL
 * @see URLConnection
 * 
 * @see ResURLConnection
 */
public class ResURLStreamHandler extends URLStreamHandler {

	/**
	 * Local class loader.
	 */
	private ClassLoader loader = null;

	/**
	 * <p>
	 * Public constructor which takes a class loader. When URLs are constructed
	 * using this handler, they in turn use the injected class loader to
	 * retrieve resources.
	 * </p>
	 * 
	 * @param loader
	 *            the class loader from which the resource is to be loaded.
	 */
	public ResURLStreamHandler(ClassLoader loader) {
		// Every connection opened by this handler receives this same loader, so lookups for all
		// URLs built on it go through one class loader.
		this.loader = loader;
	}// PUBLIC CONSTRUCTOR

	/**
	 * <p>
	 * Constructs a URLConnection object for use by ResURLStreamHandler.
	 * </p>
	 * 
	 * @param url
	 *            the url representing the resource
	 * 
	 * @throws IOException
	 *             if there is a problem locating the resource
	 * 
	 * @return a URLConnection object which can be used to read resource
	 *         represented by this URLStreamHandler.
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		// The full URL is passed on; the connection strips the "res:" prefix before the lookup.
		return new ResURLConnection(url, loader);
	}// PROTECTED METHOD openConnection
}// PUBLIC CLASS ResURLStreamHandler
