package com.quatelin.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

//Tools for manipulating JAR Files, files specific to Java, and utlities for accessing jars on the classpath 
public class JarTools {

	public static void main(String[] args) {
		try {
			addToJar(new File("C:\\multiplayer.zip"), new File[] {new File("C:\\GrayFilter.class"),new File("C:\\GrayFilter1.class")}, "com/");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	//Like Class.getResource, but a jar URL is rebuilt from the code source location of the class
	public static URL getResource(Class clazz,String name){
	  // Returns null when the resource is absent; only jar: URLs are rebuilt, other protocols pass
	  // through unchanged.
	  URL result = clazz.getResource(name);
	  if (result != null) {
	    if ("jar".equalsIgnoreCase(result.getProtocol())) {
	     URL classSourceLocationURL =clazz.getProtectionDomain().getCodeSource().getLocation();
	     // The name is placed after the package path, so it is meant to be relative to the class's
	     // package, e.g. "a.png" for com.quatelin.utils.JarTools gives
	     // jar:<location>!/com/quatelin/utils/a.png.
	     String urlString = MessageFormat.format("jar:{0}!/{1}/{2}",
	                classSourceLocationURL.toExternalForm(),
	                packageNameOfClass(clazz).replace(".","/"),name);

			if (!urlString.equals(result.toExternalForm())) {
		  	  
				try {
					result = new URL(urlString);
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
	     } 
	   }
	  return result;
	}
	
	/**
	 * Returns "" for a class in the default package, since its name has no period.
	 */
	public static String packageNameOfClass(Class clazz) {
	  String result = "";
	  String className = clazz.getName();
	  int lastPeriod = className.lastIndexOf(".");
	  if (lastPeriod > -1) {
	        result = className.substring(0, lastPeriod);
	  }
	  return result;
	 }
	
	
	
	/**
	 * Get path of jar containing the given class
	 */
	public static File getJarFilePath(Class<?> clazz) throws Exception {
		// The code source location is turned into a File, so the class must be loaded from a file
		// URL; toURI keeps escaped characters such as %20 decoded correctly.
		return new File(clazz.getProtectionDomain().getCodeSource()
				.getLocation().toURI());
	}

	/**
	 * Get the File reference of the JAR file this class is running from
	 */
	public static File getJarFilePath() throws Exception {
		return new File(JarTools.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI());
	}
	
	
	public static void addManifestAttributes(File jarFile, Map<String,String> attributes) throws Exception {
		
		// The jar must already have a manifest, otherwise mf is null and getMainAttributes throws.
		JarFile jFile = new JarFile(jarFile);
		
		Manifest mf = jFile.getManifest();
		Attributes atr = mf.getMainAttributes();
		
		// Existing attributes with the same name are overwritten by the new values.
		for ( String key : attributes.keySet() ) {
			atr.putValue(key,attributes.get(key));
		}
		
		// The jar is closed before it is rewritten, because replaceManifest deletes and replaces
		// the file.
		jFile.close();
		
		replaceManifest(jarFile, mf);
	}

	/**
	 * Replaces the manifest in the jar file, this CANNOT be undone
	 */
	public static void replaceManifest(File jarFile, Manifest manifest)
			throws Exception {

		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;

		try {

			out = new ByteArrayOutputStream();
			manifest.write(out);
			in = new ByteArrayInputStream(out.toByteArray());
			// The manifest is passed through the stream overload under the manifest name, which
			// writes it as the jar's manifest entry instead of as an ordinary file.
			addToJar(jarFile, in, JarFile.MANIFEST_NAME);

		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}

	}

	/**
	 * Adds a file to a jar archive, i.e. unzips and rezips it up, then
	 * overwrites it
	 */
	public static void addToJar(File jarFile, InputStream fileToAdd,
			String location) throws Exception {

		FileInputStream in = null;
		FileOutputStream out = null;

		try {

			// The new jar is built beside the original as "<name>tmp" and only swapped in after
			// both streams are closed.
			File tmpFile = new File(jarFile.getPath() + "tmp");
			in = new FileInputStream(jarFile);
			out = new FileOutputStream(tmpFile);

			addToJar(in, out, fileToAdd, location);

			in.close();
			out.flush();
			out.close();
			// Deleting the original and the rename must succeed; any failure here or earlier is
			// reported only as a generic "Could not add" exception, losing the cause.
			if (!jarFile.delete()) {
				throw new Exception();
			}
			if (!tmpFile.renameTo(jarFile)) {
				throw new Exception();
			}
		} catch (Throwable e) {
			throw new Exception("Could not add " + location + " to "
					+ jarFile.getPath());
		} finally {
			if (in != null)
				in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}

	}

	public static void addToJar(File jarFile, File[] filesToAdd,
			String location) throws Exception {

		FileInputStream in = null;
		FileOutputStream out = null;

		try {

			// Same temp-file swap as the single-stream overload.
			File tmpFile = new File(jarFile.getPath() + "tmp");
			in = new FileInputStream(jarFile);
			out = new FileOutputStream(tmpFile);

			addToJar(in, out, filesToAdd, location);

			in.close();
			out.flush();
			out.close();
			if (!jarFile.delete()) {
				throw new Exception();
			}
			if (!tmpFile.renameTo(jarFile)) {
				throw new Exception();
			}
		} catch (Throwable e) {
			throw new Exception("Could not add " + location + " to "
					+ jarFile.getPath());
		} finally {
			if (in != null)
				in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}

	}

	
	public static void addToJar(InputStream jarInput,OutputStream jarOutput, InputStream fileToAdd, String location) throws Exception {

		// Jar entry names have no leading slash, so "/a/b" is stored as "a/b"; a null location
		// fails later and is reported as an exception.
		if ( location != null && location.startsWith("/") ) {
			location = location.substring(1);
		}
		
		JarEntry entry = null;
		
		try {
			
			// Without verification; the existing manifest is kept out of the entry stream and
			// returned by getManifest below.
			JarInputStream in  = new JarInputStream(jarInput,false);
			JarOutputStream out = new JarOutputStream(jarOutput);
			
			
			byte[] buffer = new byte[2048];
			int len;
			while (true) {
				entry = in.getNextJarEntry();
				if (entry == null)
					break;
				//don't copy when we want to re-add something in the jar 
				if (!entry.getName().toLowerCase().equals(location.toLowerCase())) {
					// The compressed size is left for the output to work out, as recompressing
					// may give another one.
					JarEntry copy = new JarEntry(entry);
					copy.setCompressedSize(-1);
					out.putNextEntry(copy);
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.closeEntry();
					out.flush();
					out.closeEntry();
				}
			}
			
			// A manifest location is not written here because it is written once at the end, so
			// the jar never holds two manifest entries.
			if ( !location.equalsIgnoreCase("meta-inf/manifest.mf")) {
			
				JarEntry newEntry = new JarEntry(location);
				
				out.putNextEntry(newEntry);
				
				while ((len = fileToAdd.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				
				out.flush();
				out.closeEntry();
				
			} 
			
			// Manifest errors are swallowed, so the jar may end up with no manifest instead of
			// failing.
			try {
				Manifest mf ;
				if ( location.equalsIgnoreCase("meta-inf/manifest.mf")) {
					mf =  new Manifest(fileToAdd);
				} else {
					mf = in.getManifest();
				}
				
				if ( mf != null ) {
					JarEntry manEntry = new JarEntry(JarFile.MANIFEST_NAME);
					out.putNextEntry(manEntry);
					mf.write(out);
					out.flush();
					out.closeEntry();
				} 
			} catch (Exception e) {}

			in.close();
			out.flush();
			out.close();
			fileToAdd.close();
			
		} catch ( Exception e ) {
			throw new Exception("Could not add " + location + " to stream at: " + (entry == null ? null : entry.getName()));
		} catch ( Error e ) {
			throw new Exception("Out of memory try running");
		}

	}
	
	public static void addToJar(InputStream jarInput,OutputStream jarOutput, File[] filesToAdd, String location) throws Exception {
		
		if ( location != null && location.startsWith("/") ) {
			location = location.substring(1);
		}
		
		
		try {
			
			// Files are placed directly under location, e.g. "com" plus GrayFilter.class gives
			// "com/GrayFilter.class"; any directories in the file path are dropped.
			if ( !location.endsWith("/")) {
				location = location + "/";
			}
			
			// An existing entry at a file's new location is not copied, so the file replaces it.
			JarInputStream in  = new JarInputStream(jarInput,true);
			
			// The manifest is written first, where a JarInputStream finds it again on the next
			// addition; an inserted manifest that cannot be read leaves the jar's own in place.
			Manifest mf = null;
			try {
				mf = in.getManifest();
				//over ride manifest if they've inserted one
				for ( File t : filesToAdd ) {
					if (t.getPath().equalsIgnoreCase("meta-inf/manifest.mf") ) {
						FileInputStream fin = new FileInputStream(t);
						mf =  new Manifest(fin);
						fin.close();
						break;
					}
				}
			} catch (Exception e) {}
			JarOutputStream out = mf == null ? new JarOutputStream(jarOutput) : new JarOutputStream(jarOutput, mf);
			
			JarEntry entry ;
			
			byte[] buffer = new byte[2048];
			int len;
			while (true) {
				entry = in.getNextJarEntry();
				if (entry == null)
					break;
				
				// The manifest entry is copied only when it was not read as the manifest (it is not
				// first, e.g. after the stream overload); otherwise mf was already written.
				if ( mf == null || !entry.getName().equalsIgnoreCase("meta-inf/manifest.mf")) {
					boolean cpy = true;
					//check if the entry they are trying to place themselves somthins we want to over write/supress
					for ( File t : filesToAdd ) {
						if (entry.getName().equalsIgnoreCase(location + t.getName()) ) {
							cpy = false;
							break;
						}
					}
					
					if ( cpy ) {
						
						// A copy keeps the old entry's properties but not its compressed size, which
						// recompressing may change; the input still checks the entry it reads.
						JarEntry copy = new JarEntry(entry);
						copy.setCompressedSize(-1);
						out.putNextEntry(copy); //here and in the next two lines, transfer over all the properties from the old entry to the new one, I WANT to retain the contents and types
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						in.closeEntry();
						out.closeEntry();
					}
				}
			}
			
			for ( int i = 0; i < filesToAdd.length; i++ ) {
				
				// Null or missing files are skipped silently, as are files that cannot be opened
				// or copied.
				if ( filesToAdd[i] == null || !filesToAdd[i].exists() ) {
					continue;
				}
				
				try {
					InputStream fileToAdd ;
					try {
						fileToAdd = new FileInputStream(filesToAdd[i]);
					} catch ( Exception e ) {
						continue;
					}
					
					try {
						String newLocation = location + filesToAdd[i].getName();
						
						JarEntry newEntry = new JarEntry(newLocation);
						out.putNextEntry(newEntry);
						
						while ((len = fileToAdd.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						
						out.closeEntry();
						
						fileToAdd.close();
					} catch ( Exception e ) {
						continue;
					}
				} catch ( Exception e ) {
					continue;
				}
			}
			
			in.close();
			out.flush();
			out.close();
			
		} catch ( Exception e ) {
			throw new Exception("Could not add " + location + " to stream");
		} catch ( Error e ) {
			throw new Exception("Out of memory try running");
		}

	}


}
