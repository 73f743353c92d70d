package com.quatelin.reflect;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;

/**
 * <p>
 * Transparent dynamic extension class loader.
 * </p>
 * 
 * <p>
 * The JarLoader adds the capability to import classes and resources from jar
 * files at runtime.
 * </p>
 * 
 * <pre>
 * JarLoader classLoader = new JarLoader(new URL[] {});
 * classLoader.addFile(&quot;/your/file.jar&quot;); // do NOT use the &quot;jar:&quot; prefix
 * 
 * classLoader.loadClass(&quot;some.fully.qualified.Classname&quot;);
 * </pre>
 * 
 * @see ClassLoader
 * 
 * @see URLClassLoader
 */
public class JarLoader extends URLClassLoader {

	/**
	 * <p>
	 * Public constructor which takes the array of URL's used when looking up
	 * the underlying resources.
	 * </p>
	 * 
	 * @param urls
	 *            the array of urls (in order) used to look up resources.
	 * 
	 */
	public JarLoader(URL[] urls) {
		super(urls);
	}// PUBLIC CONSTRUCTOR

	/**
	 * <p>
	 * Add a jar file to the loader. The file does not necessarily have to
	 * physically exist, but it is recommended that it exist, otherwise an
	 * exception will be thrown when loading a class or resource.
	 * </p>
	 * 
	 * @param path
	 *            the absolute path of the jar file
	 * 
	 * @throws MalformedURLException
	 *             if the String cannot be successfully assembled into a URL
	 * 
	 */
	public void addFile(String path) throws MalformedURLException {
		// The URL is only formed here. The jar is not opened until a class or resource is
		// requested from it.
		addURL(new URL(generateURLName(path)));
	}// PUBLIC METHOD addFile

	/**
	 * <p>
	 * Generate a jar URL name based on an absolute file path. This method
	 * does not test for valid String's.
	 * </p>
	 * 
	 * @param url
	 *            the absolute file path, without the "jar:file:" prefix
	 * 
	 * @return a URL String representing the jar file passed to this method
	 */
	public static String generateURLName(String url) {

		// For example, "/lib/x.jar" gives "jar:file:/lib/x.jar!/". The trailing "!/" addresses the
		// archive root, so the path must not already carry a prefix.
		return "jar:file:" + url + "!/";
	}// PUBLIC METHOD generateURLName

	/**
	 * Grants all permissions to classes loaded by this class loader.
	 * 
	 * @see java.security.SecureClassLoader
	 */
	protected PermissionCollection getPermissions(CodeSource codesource) {
		PermissionCollection pcol = super.getPermissions(codesource);

		// Every class loaded from these URLs receives AllPermission on top of the default
		// permissions for its code source.
		pcol.add(new AllPermission());

		return pcol;
	}// PROTECTED METHOD  getPermissions
}// PUBLIC CLASS JarLoader
