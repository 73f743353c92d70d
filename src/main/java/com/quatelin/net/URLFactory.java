/*
 * Turns strings with custom prefixes into URLs: 'res:/' and 'res:' name classpath resources,
 * 'this:' names the jar holding a class, and anything else is parsed as a plain URL. Given a base,
 * the prefix is swapped for the base text instead of being looked up. generateDynamicURL yields a
 * URL whose content comes from a supplied stream.
 */
package com.quatelin.net;

import com.quatelin.net.url.DynamicURLConnection;
import com.quatelin.net.url.DynamicURLStreamHandler;
import com.quatelin.utils.JarTools;

import java.io.InputStream;
import java.net.URL;

public class URLFactory {

	public enum Type {
		Resource("res:/"), // uses the jar resource path
		Resource2("res:"), // uses the jar resource path
		This("this:"); // uses the current jar folder

		private String prefix = null;

		Type(String prefix) {
			this.prefix = prefix;
		}

		public String toString() {
			return this.prefix;
		}
	}

	public static URL getURL(String url) throws Exception {
		return getURL(url, URLFactory.class);
	}

	public static URL getURL(String url, Class<?> clazz) throws Exception {
		URL result = null;

		// 'res:/' is tested before 'res:', because strings with 'res:/' also match 'res:'.
		if (url.startsWith(URLFactory.Type.Resource.toString())) {
			try {
				// 'res:/img/a.png' first tries 'img/a.png' relative to the class's package; if it
				// is missing, getResource returns null and the chain throws, so the retry uses
				// '/img/a.png' from the classpath root.
				result = clazz.getResource(url.substring(Type.Resource.toString().length())).toURI().toURL();
			} catch (Exception e) {
				result = clazz.getResource(url.substring(Type.Resource2.toString().length())).toURI().toURL();
			}
		} else if (url.startsWith(URLFactory.Type.Resource2.toString())) {
			result = clazz.getResource(url.substring(Type.Resource2.toString().length())).toURI().toURL();
		} else if (url.startsWith(URLFactory.Type.This.toString())) {
			// Anything after 'this:' is ignored.
			result = JarTools.getJarFilePath(clazz).toURI().toURL();
		} else {
			result = new URL(url);
		}

		return result;
	}

	public static URL getURL(String url, String base) throws Exception {
		URL result = null;

		if (base == null) {
			result = getURL(url);
		} else if (url.startsWith(URLFactory.Type.Resource.toString())) {
			// Base 'file:/app' turns 'res:/img/a.png' into 'file:/app/img/a.png'; the other
			// prefixes get the base with no separator added.
			result = new URL(url.replace(URLFactory.Type.Resource.toString(), base + "/"));
		} else if (url.startsWith(URLFactory.Type.Resource2.toString())) {
			result = new URL(url.replace(URLFactory.Type.Resource2.toString(), base));
		} else if (url.startsWith(URLFactory.Type.This.toString())) {
			result = new URL(url.replace(URLFactory.Type.This.toString(), base));
		} else {
			result = new URL(url);
		}

		return result;
	}

	public static URL generateDynamicURL(String identifier, InputStream in) throws Exception {
		// Because a handler is given, the protocol needs no registered handler.
		return new URL(null, DynamicURLConnection.PROTOCOL + identifier, new DynamicURLStreamHandler(in));
	}
}
