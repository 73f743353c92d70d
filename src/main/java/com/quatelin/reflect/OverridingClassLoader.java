package com.quatelin.reflect;

import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The OverridingClassLoader maps every entry to the last added URL that
 * contains it, so later URLs override earlier ones. For example, if the
 * following entries are in your loader:
 * 
 * <code>
 * <pre>
 *      URL[0] [jar:file:a.jar] location:/help/help.txt [will be overridden]
 *      URL[1] [jar:file:b.jar] location:/help/help.txt [will be overridden]
 *      URL[2] [jar:file:c.jar] location:/help/help.txt [this will become the resource]
 * </pre>
 * </code>
 * 
 * <p>
 * To keep an entry from being overridden, lock it with one of the lockClass*
 * methods. A locked entry stays mapped to its current URL until it is
 * unlocked again.
 * </p>
 * 
 * @see java.net.URLClassLoader
 */
public class OverridingClassLoader extends URLClassLoader {

	/**
	 * Entry path to the URL that provides it.
	 */
	private HashMap<String, URL> entries = new HashMap<String, URL>();

	/**
	 * Entry paths that are locked to their current URL.
	 */
	private Vector<String> classLocks = new Vector<String>();

	/**
	 * Public constructor which maps and optionally locks the given URLs.
	 * 
	 * @param urls
	 *            the array of URL's to manage
	 * 
	 * @param lock
	 *            indicator to lock the given class entries
	 */
	public OverridingClassLoader(URL[] urls, boolean lock) {
		// Starts empty so that every URL goes through addURL(url, lock) and has its entries
		// mapped.
		super(new URL[] {});

		for (URL url : urls) {
			addURL(url, lock);
		}// FOR
	}// PUBLIC CONSTRUCTOR

	/**
	 * Public constructor which maps the given URLs.
	 * 
	 * @param urls
	 *            the array of URL's to manage
	 */
	public OverridingClassLoader(URL[] urls) {
		this(urls, false);
	}// PUBLIC CONSTRUCTOR

	/**
	 * Overrides URLClassLoader.addURL, so URLs added later are also mapped, without locking.
	 */
	public void addURL(URL url) {
		addURL(url, false);
	}// PUBLIC METHOD addURL

	/**
	 * Adds the URL and maps all of its entries that are not locked to it.
	 * 
	 * @param url
	 *            the URL to add
	 * 
	 * @param lock
	 *            indicator to lock the newly mapped entries
	 * 
	 * @see java.net.URLClassLoader#addURL(java.net.URL)
	 */
	public void addURL(URL url, boolean lock) {
		// The URL joins the search path even when its entries cannot be listed.
		super.addURL(url);

		try {
			Vector<String> entries = OverridingClassLoader.getEntryList(url);

			for (String clazz : entries) {
				// Locked entries keep their earlier URL. Any other entry is remapped, so the last
				// URL added wins.
				if (!classLocks.contains(clazz)) {
					this.entries.put(clazz, url);

					if (lock) {
						// classLocks is a Vector, so a path locked more than once is stored more
						// than once. Each unlock removes a single copy.
						classLocks.add(clazz);
					}// IF
				}// IF
			}// FOR
		} catch (Exception e) {
			// entries of an unreadable URL are not mapped
		}// TRY
	}// PUBLIC METHOD addURL

	/**
	 * Load class from name with consideration of entry importance and possible
	 * locking of other entries.
	 * 
	 * @see java.net.URLClassLoader#loadClass(java.lang.String)
	 * 
	 * @throws ClassNotFoundException
	 *             if the class cannot be loaded
	 */
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// For example, "a.b.C" maps to the entry "a/b/C.class".
		String clsFile = className.replace('.', '/') + ".class";

		try {
			// Unmapped classes take the normal parent-first path.
			if (!entries.containsKey(clsFile)) {
				// will essentially trigger CNF error if class isn't found
				return super.loadClass(className);
			}// IF
			else if (super.findLoadedClass(className) != null) {
				return super.findLoadedClass(className);
			}// IF

			InputStream in = this.getResourceAsStream(clsFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Utils.streamCopy(in, out);
			byte[] classBytes = out.toByteArray();

			// The bytes come from the mapped URL, not from the superclass's URL search order.
			return super.defineClass(className, classBytes, 0, classBytes.length);
		} catch (Exception e) {
			// Any failure here, including a missing stream, falls back to the normal lookup.
			return super.loadClass(className);
		}// TRY
	}// PUBLIC METHOD loadClass

	/**
	 * Looks the resource up among the mapped entries, both as given and with
	 * its first character removed, before falling back to the default lookup.
	 * 
	 * @see java.lang.Class#getResourceAsStream(java.lang.String)
	 */
	public InputStream getResourceAsStream(String name) {
		String with = null;
		String without = null;

		try {
			// with stays null for a name that starts with "/", so only the stripped form is tried.
			if (!name.startsWith("/")) {
				with = name;
			}// IF

			// A name without "/" is also tried with its first character cut. For example, "a/b"
			// tries "a/b" and then "/b".
			without = name.substring(1, name.length());

			if (entries.containsKey(with)) {
				return getStream(with);
			}// IF
			else if (entries.containsKey(without)) {
				return getStream(without);
			}// IF
		} catch (Exception e) {
			// fall back to the default lookup
		}// TRY

		return super.getResourceAsStream(name);
	}// PUBLIC METHOD getResourceAsStream

	/**
	 * Locks the following class in place. This ClassLoader will not override
	 * the class upon subsequent entries.
	 * 
	 * @param name
	 *            the name of the class
	 */
	public void lockClass(String name) {
		// Only mapped entries can be locked. Names that no added URL has provided are ignored.
		if (entries.containsKey(name)) {
			classLocks.add(name);
		}// IF
	}// PUBLIC LOCK METHOD lockClass

	/**
	 * Unlocks the following class in place. This ClassLoader will override on
	 * subsequent entries for the given class entry.
	 * 
	 * @param name
	 *            the name of the class
	 */
	public void unlockClass(String name) {
		classLocks.remove(name);
	}// PUBLIC LOCK METHOD unlockClass

	/**
	 * Lock all classes found in a given URL.
	 * 
	 * @param url
	 *            the URL with classes to lock
	 */
	public void lockClasses(URL url) {
		try {
			Vector<String> classes = OverridingClassLoader.getEntryList(url);

			for (String clazz : classes) {
				if (entries.containsKey(clazz)) {
					classLocks.add(clazz);
				}// IF
			}// FOR
		} catch (Exception e) {
			// entries of an unreadable URL are not locked
		}// TRY
	}// PUBLIC LOCK METHOD lockClasses

	/**
	 * Unlock all classes found in a given URL.
	 * 
	 * @param url
	 *            the URL with classes to unlock
	 */
	public void unlockClasses(URL url) {
		try {
			Vector<String> classes = OverridingClassLoader.getEntryList(url);

			for (String clazz : classes) {
				classLocks.remove(clazz);
			}// FOR
		} catch (Exception e) {
			// entries of an unreadable URL are not unlocked
		}// TRY
	}// PUBLIC LOCK METHOD unlockClasses

	/**
	 * Reads the given entry out of the URL it is mapped to. THIS IS FOR
	 * INTERNAL USE ----- please use the provided methods.
	 * 
	 * @param name
	 *            the full path of the entry to search for
	 * 
	 * @return the isolated entry
	 * 
	 * @throws Exception
	 *             if the entry is not mapped or cannot be extracted
	 * 
	 * @see entries
	 */
	private InputStream getStream(String name) throws Exception {
		InputStream in = null;

		try {
			if (!entries.containsKey(name)) {
				throw new Exception(name + " not found");
			}// IF

			in = entries.get(name).openStream();

			// The entry is copied into memory before the finally block closes the source stream.
			return unzipSingleEntry(in, name);
		} // FINALLY
		finally {
			if (in != null) {
				in.close();
			}// IF
		}// TRY
	}// PRIVATE METHOD getStream

	/**
	 * Get a listing of the zip entries contained in a jar file referred to by
	 * this given URL.
	 * 
	 * @param url
	 *            the URL of the jar file
	 * 
	 * @return the list of full paths for entries contained in the jar file
	 * 
	 * @throws Exception
	 *             if there is an error reading the jar file
	 */
	public static Vector<String> getEntryList(URL url) throws Exception {
		InputStream in = null;
		ZipInputStream zis = null;

		try {
			ZipEntry entry = null;
			Vector<String> entries = new Vector<String>();

			in = url.openStream();
			zis = new ZipInputStream(in);

			// Every entry of the archive is listed, including directories and non-class files.
			while ((entry = zis.getNextEntry()) != null) {
				entries.add(entry.getName());
			}// WHILE

			return entries;
		} // FINALLY
		finally {
			if (in != null) {
				in.close();
			}// IF

			if (zis != null) {
				zis.close();
			}// IF
		}// FINALLY
	}// PUBLIC METHOD getEntryList

	/**
	 * Returns an InputStream of the contents of a single ZipEntry within a
	 * ResourceStream under the assumption that it is really a ZipInputStream
	 * and is not corrupted.
	 * 
	 * @param inStream
	 *            the subject InputStream to extract the entry out from
	 * 
	 * @param entryName
	 *            the file name of the entry
	 * 
	 * @throws Exception
	 *             if there was a problem completing the unzipping operation
	 * 
	 * @return an InputStream of the inner entry
	 */
	public static InputStream unzipSingleEntry(InputStream inStream, String entryName) throws Exception {
		ZipInputStream zis = new ZipInputStream(inStream);

		ZipEntry entry = null;

		while ((entry = zis.getNextEntry()) != null) {
			// Stops at the first entry with this name.
			if (entry.getName().equals(entryName)) {
				break;
			}// IF
		}// WHILE

		// Null means the archive was read to its end without a match.
		if (entry == null) {
			throw new Exception(entryName + " not found.");
		}// IF
		else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads only the current entry, since ZipInputStream signals end of data at the end of
			// each entry.
			Utils.streamCopy(zis, out);

			return new ByteArrayInputStream(out.toByteArray());
		}// IF-ELSE
	}// PUBLIC METHOD unzipSingleEntry
}// PUBLIC CLASS OverridingClassLoader
