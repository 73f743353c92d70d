/*
 * Records a list of file paths inside a jar and, at startup, adds each listed path to the system
 * class loader. share joins the paths into one property, serializes it, and stores it in the jar
 * at /data/resource.shared through addToJar. addToJar copies the jar into a temporary file with
 * that entry replaced, then swaps the copy in. load reads the entry back from the classpath and
 * passes each path to loadResource, which calls the class loader's addURL by reflection.
 */
package com.quatelin.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class SharedResource
{
	private static final String RESOURCE = "/data/resource.shared";
	private static final String KEY = "resource";
	private static final String RESOURCE_DELIM = ";";

	public static void load() throws Exception
	{
		Properties resources = new Properties();
		resources.load(SharedResource.class.getResourceAsStream(RESOURCE));

		// String.split drops trailing empty strings, so the trailing delimiter written by share
		// adds no empty path; "a.jar;b.jar;" yields two paths.
		for (String res : resources.getProperty(KEY).split(RESOURCE_DELIM))
		{
			try
			{
				// Each path is tried on its own, so one failure skips only that path.
				loadResource(res);
			}
			catch (Exception ignore)
			{
				// This is OK, just means the resource didn't load
			}
		}
	}

	public static void share(File containingJar, File[] resources) throws Exception
	{
		String value = "";
		for (File f : resources)
		{
			// Every path, including the last, is followed by the delimiter.
			value += f.getPath() + RESOURCE_DELIM;
		}

		Properties props = new Properties();
		props.setProperty(KEY, value);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);

		addToJar(containingJar, new ByteArrayInputStream(out.toByteArray()), RESOURCE);
	}

	private static void loadResource(final String res) throws IOException
	{
		URL url = new File(res).toURI().toURL();
		Class[] parameters = new Class[]{URL.class};

		// The cast succeeds only when the system loader is a URLClassLoader; otherwise the
		// exception reaches load and is ignored there.
		URLClassLoader systemLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class systemLoaderClass = URLClassLoader.class;

		try
		{
			Method method = systemLoaderClass.getDeclaredMethod("addURL", parameters);
			// addURL is protected, so it must be made accessible before it can be invoked.
			method.setAccessible(true);
			method.invoke(systemLoader, url);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}
	}

	public static void addToJar(final File jarFile, final InputStream fileToAdd, final String location) throws Exception
	{
		FileInputStream is = null;
		FileOutputStream fos = null;

		try
		{
			// The copy sits beside the jar with "tmp" appended, for example app.jar becomes
			// app.jartmp.
			File tmpFile = new File(jarFile.getPath() + "tmp");

			is = new FileInputStream(jarFile);
			fos = new FileOutputStream(tmpFile);

			addToJar(is, fos, fileToAdd, location);

			// Both streams are closed before the delete and rename, so neither file is still held
			// open.
			is.close();
			fos.flush();
			fos.close();

			// A failed delete or rename throws here and is rewrapped below with the location and
			// jar path.
			if (!jarFile.delete())
				throw new Exception();

			if (!tmpFile.renameTo(jarFile))
				throw new Exception();
		}
		catch (Throwable t)
		{
			throw new Exception("Could not add " + location + " to " + jarFile.getPath());
		}
		finally
		{
			if (is != null)
				is.close();

			if (fos != null)
			{
				fos.flush();
				fos.close();
			}
		}
	}

	public static void addToJar(final InputStream jarFileSource, final OutputStream jarOut, final InputStream fileToAdd, String location) throws Exception
	{
		if (location != null)
		{
			// Jar entry names carry no leading slash, so "/data/resource.shared" is matched and
			// stored as "data/resource.shared".
			if (location.startsWith("/"))
			{
				location = location.substring(1);
			}
		}

		JarEntry entry = null;

		try
		{
			JarInputStream jis = new JarInputStream(jarFileSource, false);
			JarOutputStream out = new JarOutputStream(jarOut);

			byte buffer[] = new byte[2048];

			// Copy the old entries
			while ((entry = jis.getNextJarEntry()) != null)
			{
				// Skip any currently existing entry that matches the supplied location
				if (!entry.getName().toLowerCase().equals(location.toLowerCase()))
				{
					// Names are compared ignoring case, so an existing entry at the target
					// location is dropped in any case form.
					out.putNextEntry(new JarEntry(entry));

					int count;
					while ((count = jis.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
					}

					jis.closeEntry();

					out.flush();
					out.closeEntry();
				}
			}

			// A Manifest is written separately below; any other file is added
			// as a normal file resource.
			if (!location.equalsIgnoreCase("meta-inf/manifest.mf"))
			{
				// Create a new entry to hold the file.
				JarEntry newEntry = new JarEntry(location);

				out.putNextEntry(newEntry);

				// Add file to archive
				int count;
				while ((count = fileToAdd.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}

				out.flush();
				out.closeEntry();
			}

			// Add Manifest file if it exists
			try
			{
				Manifest mf;

				if (location.equalsIgnoreCase("meta-inf/manifest.mf"))
				{
					mf = new Manifest(fileToAdd);
				}
				else
				{
					// JarInputStream reads the manifest itself and never returns it as an entry,
					// so it is written back here; a supplied manifest replaces it instead.
					mf = jis.getManifest();
				}

				if (mf != null)
				{
					// Create a new entry to hold the file.
					JarEntry newEntry = new JarEntry("META-INF/MANIFEST.MF");
					out.putNextEntry(newEntry);

					mf.write(out);

					out.flush();
					out.closeEntry();
				}
			}
			catch (Exception ignored)
			{ }

			jis.close();

			out.flush();
			out.close();
			fileToAdd.close();
		}
		catch (Exception e)
		{
			// entry names the last entry read, or null if the failure came before the first one.
			throw new Exception("Could not add " + location + " to stream at: " + (entry != null ? entry.getName() : null));
		}
		catch (java.lang.Error DoNotDie)
		{
			throw new Exception("Out of memory try running");
		}
	}
}
