package com.quatelin.reflect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class allows the runtime addition of URLs and files to a
 * URLClassLoader through reflective access to its "addURL" method.
 */
public class RuntimeLoader {
	/**
	 * The primary load method. This locates the "addURL" method for the system
	 * classloader (or the injected classloader) and executes the access to that
	 * method.
	 * 
	 * @param u
	 *            the URL to add
	 * 
	 * @param cl
	 *            the classloader to inject (optional)
	 * 
	 * @throws IOException
	 *             if the URL cannot be added for any reason
	 */
	public static void addURL(URL u, ClassLoader cl) throws IOException {
		URLClassLoader urlloader = null;

		// Any other loader, including null, falls back to the system loader. The cast throws
		// ClassCastException when the system loader is not a URLClassLoader.
		if (cl != null && cl instanceof URLClassLoader) {
			urlloader = (URLClassLoader) cl;
		}// IF
		else {
			urlloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		}// IF-ELSE

		// addURL is protected in URLClassLoader, so it is looked up on that class and made
		// accessible.
		Class<?> sysclass = URLClassLoader.class;

		try {
			// parameters is a static field declared further down. Static initialization completes
			// before any call, so it is already set here.
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(urlloader, new Object[] { u });
		} catch (Throwable t) {
			throw new IOException("Error, could not add URL to system classloader");
		}// TRY-CATCH TRY
	}// STATIC METHOD addURL

	/**
	 * This method takes a String representing the absolute filename and adds it
	 * to the runtime in the specified classloader.
	 * 
	 * @param s
	 *            absolute filename to add
	 * 
	 * @param cl
	 *            the classloader to inject
	 * 
	 * @throws IOException
	 *             thrown if the file cannot be added for any reason
	 * 
	 * @see addURL(URL) for the method that does the adding
	 */
	public static void addFile(String s, ClassLoader cl) throws IOException {
		File f = new File(s);
		addFile(f, cl);
	}// PUBLIC STATIC METHOD addFile

	/**
	 * This method adds the File object to the runtime in the specified classloader.
	 * 
	 * @param f
	 *            File object to add
	 * 
	 * @param cl
	 *            the classloader to inject
	 * 
	 * @throws IOException
	 *             thrown if the file cannot be added
	 * 
	 * @see addURL(URL) for the method that does the adding
	 */
	public static void addFile(File f, ClassLoader cl) throws IOException {
		// File.toURI gives an absolute file URL, resolved against the working directory when the
		// path is relative.
		addURL(f.toURI().toURL(), cl);
	}// PUBLIC STATIC METHOD addFile

	/**
	 * This method takes a String representing the absolute filename and adds it
	 * to the runtime in the system classloader.
	 * 
	 * @param s
	 *            absolute filename to add
	 * 
	 * @throws IOException
	 *             thrown if the file cannot be added for any reason
	 * 
	 * @see addURL(URL) for the method that does the adding
	 */
	public static void addFile(String s) throws IOException {
		File f = new File(s);
		addFile(f, null);
	}// PUBLIC STATIC METHOD addFile

	/**
	 * This method adds the File object to the runtime in the system classloader.
	 * 
	 * @param f
	 *            File object to add
	 * 
	 * @throws IOException
	 *             thrown if the file cannot be added
	 * 
	 * @see addURL(URL) for the method that does the adding
	 */
	public static void addFile(File f) throws IOException {
		addURL(f.toURI().toURL(), null);
	}// PUBLIC STATIC METHOD addFile

	/**
	 * Adds the URL to the system class loader.
	 * 
	 * @param url
	 *            the URL to add
	 * 
	 * @throws IOException
	 *             if the URL cannot be added for any reason
	 */
	public static void addURL(URL url) throws IOException {
		addURL(url, null);
	}// PUBLIC STATIC METHOD addURL

	/**
	 * Parameter types of the URLClassLoader "addURL" method.
	 */
	private static final Class<?>[] parameters = new Class[] { URL.class };
}// PUBLIC CLASS RuntimeLoader
