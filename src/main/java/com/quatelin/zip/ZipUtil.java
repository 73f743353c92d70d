/*
 * Packs files or byte arrays into ZIP archives and extracts them back to disk, to byte arrays, or
 * to in-memory maps keyed by entry name, with Utils.streamCopy moving the bytes between
 * java.util.zip streams. Before writing, the disk extractors check each destination against a base
 * directory with isWithin, and locationBase derives that base from a location string. The
 * single-file zip(File) and unZip(File) work in place: the file is renamed to its name plus "tmp",
 * the result is written under the original name, and the tmp copy is deleted. A caught Error is
 * rethrown as NotEnoughMemoryException or as a plain Exception.
 */
package com.quatelin.zip;

import com.quatelin.exceptions.NotEnoughMemoryException;
import com.quatelin.io.VerifiableDataObject;
import com.quatelin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Name of the single entry written by zip(byte[]); unZip(byte[]) reads the first entry
	 * whatever its name.
	 */
	private static final String ZIP_DEFAULT_ENTRY = "file";
	
	/**
	 * Mutable static read only by zip(String, File[]); when true, each source file is deleted
	 * after its entry is written, for every caller.
	 */
	public static boolean DELETE_ON_ZIP = false;
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
	 * separator stops a sibling with a shared prefix from passing: base /data/out becomes
	 * "/data/out/", so /data/outside/x fails and /data/out/a passes.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Gives the directory that extracted entries must stay inside: the working directory for null
	 * or empty input, the location itself when it ends in a separator, and otherwise its parent,
	 * because entries are appended to the string as a prefix. For "/tmp/out/pre_", the base is
	 * /tmp/out, and entry "a.txt" lands at /tmp/out/pre_a.txt.
	 */
	private static File locationBase(String location) {
		if (location == null || location.length() == 0) return new File(".");
		File loc = new File(location);
		if (location.endsWith("/") || location.endsWith(File.separator)) return loc;
		File parent = loc.getAbsoluteFile().getParentFile();
		return parent != null ? parent : loc;
	}
	
	/**
	 * @param zipFile File path and name
	 * @param fileList files to add to the archive
	 * @param deleteOriginal delete the original file upon zip
	 * @param nameOnly store only the file name instead of the full path
	 * @throws Exception
	 * @throws NotEnoughMemoryException
	 */
	public static void zip(String zipFile, File[] fileList, boolean deleteOriginal, boolean nameOnly) throws Exception, NotEnoughMemoryException {
		// Kept outside the loop so the finally block can close the current source if copying fails
		// partway through an entry.
		FileInputStream   in = null;
		ZipOutputStream out = null;
		try {
			if (zipFile == null) {
				throw new Exception("No zip file name specified");
			}
			
			// Missing paths and directories are skipped silently below, so an array with no
			// regular files produces an empty archive rather than this error.
			if (fileList.length == 0) {
				throw new Exception("No files passed to zip");
			}
		
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			
			for (int i = 0; i < fileList.length; i++) {
				if ((fileList[i].exists()) &&
					(fileList[i].isFile())) {
					
					in = new FileInputStream(fileList[i]);
					// With nameOnly, files with the same name in different directories give
					// duplicate entry names, which ZipOutputStream rejects with a ZipException.
					if (nameOnly) {
						out.putNextEntry(new ZipEntry(fileList[i].getName()));
					} else {
						out.putNextEntry(new ZipEntry(fileList[i].getPath()));
					}
					
					Utils.streamCopy(in, out);
					
					out.closeEntry();
					in.close();
					
					// Runs only after the entry is closed and the source stream released; the
					// delete result is ignored.
					if (deleteOriginal)
						fileList[i].delete();
				}				
			}
			
			out.close();
		} catch (Error e) {
			throw new NotEnoughMemoryException();
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
	
	/**
	 * With forceAlt, every entry is written to alternateLocation concatenated with its name, so
	 * the location needs a trailing separator to act as a directory. Otherwise entries go to their
	 * own path relative to the working directory, and an entry whose target already exists is
	 * redirected into alternateLocation under its bare name.
	 */
	public static void unZip(File fileName, String alternateLocation, boolean forceAlt) throws Exception
	{
		BufferedInputStream   input = null;
		ZipInputStream				zipIn = null;
		FileOutputStream      fileOut = null;
		ByteArrayOutputStream  byteBuffer = null;
		
		// Byte size of the buffer wrapping the archive file.
		int BUFFER = 2048;
		
		try {
			if (fileName == null) {
				throw new Exception("Null file");
			}

			if (!fileName.exists()) {
				throw new Exception("File does not exist");
			}
			
			byteBuffer = new ByteArrayOutputStream();		
			
			input = new BufferedInputStream (new FileInputStream(fileName), BUFFER);
			zipIn = new ZipInputStream(input);
	
			ZipEntry entry = zipIn.getNextEntry();
	
			if (entry == null) {
				throw new Exception("no entries");
			}
	
			File outFile = null;
	
			if (forceAlt) {
					do {
						// Strip colons (e.g. Windows drive letters) from the entry name
						String entryPath = entry.getName().replace(":", "");
						
						// Only an os.name of exactly "Linux" turns backslash-separated names into
						// nested directories; elsewhere the backslashes stay in the file name.
						if (System.getProperty("os.name").equals("Linux")) 
							entryPath = entryPath.replace("\\", File.separator);
						
						String filename = alternateLocation + entryPath;
						outFile = new File(filename);
						// Checked before anything is written for this entry, so an escaping entry
						// aborts extraction, although earlier entries stay on disk.
						if (!isWithin(locationBase(alternateLocation), outFile)) {
							throw new Exception("Entry is outside of the target directory: " + entry.getName());
						}
						if (entry.isDirectory()) {
							outFile.mkdirs();
							entry = zipIn.getNextEntry();
							continue;
						}
						// getAbsoluteFile ensures a parent exists even when the relative name has
						// no directory part.
						outFile.getAbsoluteFile().getParentFile().mkdirs();
						outFile.createNewFile();
						fileOut = new FileOutputStream(outFile);
						Utils.streamCopy(zipIn, fileOut);
						fileOut.flush();
						fileOut.close();
						entry = zipIn.getNextEntry();
					} while (entry != null);
			
					// This skips the zipIn.close() below, but the finally block still closes the
					// streams.
					return;
			}
			else {
			
				do {
					
					// The working directory is the base because entries that do not collide are
					// written relative to it.
					if (!isWithin(new File("."), new File(entry.getName()))) {
						throw new Exception("Entry is outside of the target directory: " + entry.getName());
					}
					try {
						outFile = new File(entry.getName());
						if (outFile.exists()) {
							new File(alternateLocation).mkdirs();
							
							// Example: entry "a/b.txt" with alternateLocation "alt/" goes to
							// "alt/b.txt"; if that exists, a suffix of ".DUPLICATE-" plus the
							// current milliseconds is retried until the name is free.
							String altPath = alternateLocation + (new File(entry.getName())).getName();
							outFile = new File(altPath);
							
							while (outFile.exists()) {
								outFile = new File(altPath + ".DUPLICATE-" + Long.toString(new Date().getTime()));
							}
						}
					} catch (Exception e1) {
						
					}
					
					fileOut = new FileOutputStream(outFile);
					Utils.streamCopy(zipIn, fileOut);
					fileOut.flush();
					fileOut.close();
					entry = zipIn.getNextEntry();
					
	
				} while (entry != null);
			}
	
			zipIn.close();
		} catch (Error e) {
			// The replacement exception has no message and no cause.
			throw new Exception();
		} finally {
			if (byteBuffer != null) byteBuffer.close();
			if (input != null) input.close();
			if (zipIn != null) zipIn.close();
			if (fileOut != null) fileOut.close();
		}
	}

	/**
	 * Returns false, with the original name restored, when the archive has no entries; otherwise
	 * it extracts and returns true.
	 */
	public static boolean unZip(File fileName) throws Exception, NotEnoughMemoryException
	{
		
		BufferedInputStream   input = null;
		ZipInputStream        zipIn = null;
	    File            	  tmpFile = null;
	    FileOutputStream      fileOut = null;
		
		try {
			if (fileName == null) {
				throw new Exception("Null file");
			}

			if (!fileName.exists()) {
				throw new Exception("File does not exist");
			}
	
			int BUFFER = 2048;
	
			// Move the archive aside so the extracted content can take its place
			tmpFile = new File(fileName + "tmp");
			fileName.renameTo(tmpFile);
			input   = new BufferedInputStream (new FileInputStream(tmpFile), BUFFER);
			
			zipIn = new ZipInputStream(input);
	
			ZipEntry entry = zipIn.getNextEntry();
	
			if (entry == null) {
				input.close();
				tmpFile.renameTo(fileName);
				return (false);
			}
	
			// Runs once; both branches end in a break.
			while (true)
			{
				// An entry named exactly with the file's absolute path, as zip(String, File[])
				// stores for an absolute File, is taken as the file's own content and replaces it.
				if (entry.getName().equals(fileName.getAbsolutePath())) {
					fileOut = new FileOutputStream(fileName);
			
					Utils.streamCopy(zipIn, fileOut);
					zipIn.close();
					fileOut.flush();
					fileOut.close();
			
					tmpFile.delete();
					
					break;
				}
				else {
			
					do {
						// Entries resolve against the archive's directory; a null parent leaves
						// just the entry name, which matches the absolute parent used by the check
						// below.
						File entryFile = new File(fileName.getParent(),
												entry.getName());
						
						if (!isWithin(fileName.getAbsoluteFile().getParentFile(), entryFile)) {
							throw new Exception("Entry is outside of the target directory: " + entry.getName());
						}
				
						// A directory entry only creates directories; when entries remain, the
						// next one goes through the loop condition.
						if (entry.isDirectory()) {
							entryFile.mkdirs();
						
							entry = zipIn.getNextEntry();
							if (entry == null) { break; }
							else { continue; }
						}
				
						// Needed when an archive lists files without separate directory entries.
						entryFile.getParentFile().mkdirs();
				
						fileOut = new FileOutputStream(entryFile);
						
						Utils.streamCopy(zipIn, fileOut);
						fileOut.flush();
						fileOut.close();
				
						entry = zipIn.getNextEntry();
					} while (entry != null);
			
					zipIn.close();
					tmpFile.delete();
				}
				
				break;
			}
	
			return (true);
		} catch (Error e) {
			throw new NotEnoughMemoryException();
		} finally {
			if (input != null ) input.close();
			if (zipIn != null) zipIn.close();
			if (fileOut != null) fileOut.close();
		}
	}
	
	/**
	 * Example: report.csv is renamed to report.csvtmp, and report.csv is rewritten as an archive
	 * holding one entry named "report.csv".
	 */
	static public void zip(File filename) throws Exception 
	{
	  File tmpFile             = new File(filename+"tmp");
	  ZipOutputStream   out    = null;
	  FileInputStream      in  = null;
	  boolean moved = false;
	  boolean zipped = false;

	  try {
		moved = filename.renameTo(tmpFile);
		if (!moved) throw new IOException("Could not rename " + filename + " to " + tmpFile);
		String outFilename   = filename.getAbsolutePath();
		out                  = new ZipOutputStream(new FileOutputStream(outFilename));
		in                   = new FileInputStream(tmpFile);
		
		out.putNextEntry(new ZipEntry(filename.getName()));
		Utils.streamCopy(in, out);
		// Set only after the full copy, so the finally block can tell a finished archive from a
		// partial one.
		zipped = true;
	  } finally {
		  if (in != null) in.close();
		  if (out != null) {
			  out.flush();
			  out.closeEntry();
			  out.close();
		  }
		  // On failure the original is moved back in place of the partial archive
		  if (zipped) tmpFile.delete();
		  else if (moved) { filename.delete(); tmpFile.renameTo(filename); }
	  }
	}
	
	/**
	 * Wraps the whole array in one entry named ZIP_DEFAULT_ENTRY.
	 */
	static public byte[] zip(byte[] data) throws Exception, NotEnoughMemoryException 
	{
		ZipOutputStream out = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			out = new ZipOutputStream (byteOut);
			out.putNextEntry(new ZipEntry(ZIP_DEFAULT_ENTRY));
			out.write(data, 0, data.length);
			// Closing first writes the central directory; taking the bytes before this would
			// return an incomplete archive.
			out.close();
			
			return byteOut.toByteArray();
		} finally {
			if (out != null) out.close();
		}
	}
	
	/**
	 * Returns the content of the first entry only; with no entry, the input array comes back
	 * unchanged. Any Throwable is wrapped in an Exception.
	 */
	static public byte[] unZip(byte[] data) throws Exception, NotEnoughMemoryException
	{
		
		ByteArrayOutputStream byteOut = null;
		ByteArrayInputStream   byteIn = null;
		ZipInputStream        zipIn = null;

		try {
			byteOut = new ByteArrayOutputStream();
			byteIn  = new ByteArrayInputStream(data);
			zipIn   = new ZipInputStream(byteIn);
		   
			ZipEntry entry = zipIn.getNextEntry();
		   
			if (entry != null) {
				Utils.streamCopy(zipIn, byteOut);
				
				data = byteOut.toByteArray();
			}
			return data;
		 } catch (Throwable t) {
			throw new Exception(t);
		 } finally {
			 if (byteOut != null) { byteOut.flush(); byteOut.close(); }
			 if (byteIn != null ) byteIn.close();
			 if (zipIn != null) zipIn.close();
		 }
	}
	
	
    /**
     * Keys are the full entry names.
     */
    public static Hashtable<String, VerifiableDataObject> unZipSet(byte[] data) throws Exception, NotEnoughMemoryException
    {
    	return unZipSet(data, false);
    }

    /**
     * Each entry becomes a VerifiableDataObject keyed by its name, or by its last path component
     * when suppress is set; a later entry with the same key replaces the earlier one.
     */
    public static Hashtable<String, VerifiableDataObject> unZipSet(byte[] data, boolean suppress) throws Exception, NotEnoughMemoryException
    {
		ByteArrayOutputStream byteOut = null;
		ByteArrayInputStream   byteIn = null;
		ZipInputStream        zipIn = null;
		OutputStream          out = null;

		Hashtable<String, VerifiableDataObject> fileSet = new Hashtable<String, VerifiableDataObject>();
		
	    ZipEntry entry = null;

	    byteOut = null;
	    byteIn  = new ByteArrayInputStream(data);
	    zipIn   = new ZipInputStream(byteIn);
	   
	    try {
	    	while ((entry = zipIn.getNextEntry()) != null) {
	    		try {
	    			
	    			byteOut = new ByteArrayOutputStream();
				    
				    Utils.streamCopy(zipIn, byteOut);
		    		    		
	    			VerifiableDataObject dataObject = new VerifiableDataObject(entry.getName());
		    		dataObject.setData(byteOut.toByteArray());
		    				    				
                    if (suppress) fileSet.put(new File(entry.getName()).getName(), dataObject);
                    else fileSet.put(entry.getName(), dataObject);
	    		} catch (OutOfMemoryError e) {
	    			// Entry does not fit in memory, read it again from the archive's start into a file
	    			byteIn.reset();
	    			zipIn = new ZipInputStream(byteIn);
	    			while (!zipIn.getNextEntry().getName().equals(entry.getName())) { }
	    			
	    			String fileName = null;
	    			// The temp name is the entry's bare name plus the current milliseconds in
	    			// java.io.tmpdir, retried until no such file exists.
	    			while (fileName == null || new File(fileName).exists()) {
	    				fileName = new File(System.getProperty("java.io.tmpdir"), new File(entry.getName()).getName() + "." + Long.toString(new Date().getTime())).getPath();
	    			}
	    			
	    			// Here the object names the temp file, which FileOutputStream accepts as a
	    			// File, instead of holding the bytes.
	    			VerifiableDataObject dataObject = new VerifiableDataObject(fileName);
	    			out = new FileOutputStream(dataObject);
				    Utils.streamCopy(zipIn, out);
				    out.flush();
				    out.close();
                    
				    if (suppress) fileSet.put(new File(entry.getName()).getName(), dataObject);
                    else fileSet.put(entry.getName(), dataObject);
	    		}
		    }
		   
		    return fileSet;
	    } finally {
	    	if (out != null) out.close();
	    	if (byteOut != null) byteOut.close();
	    	if (byteIn != null ) byteIn.close();
	    	if (zipIn != null) zipIn.close();
	    }
	}	
    
    /**
     * Like unZipSet(byte[], boolean), but it reads from a file and keeps every entry as a byte
     * array, with no fallback to disk.
     */
    public static Hashtable<String, byte[]> unZipSet(File file, boolean suppress) throws Exception 
    {
    	Hashtable<String, byte[]> fileSet = new Hashtable<String, byte[]>();
		
		InputStream in = new FileInputStream(file);
	    ZipInputStream zipIn = new ZipInputStream(in); 

	    ZipEntry entry = null;

	    while ((entry = zipIn.getNextEntry()) != null) {
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
		    
		    Utils.streamCopy(zipIn, out);
		    
		    byte[] data = out.toByteArray();		    
		    
            if (suppress) fileSet.put(new File(entry.getName()).getName(), data);
            else fileSet.put(entry.getName(), data);
	    }
	   
	    return fileSet;
	}

	/**
	 * Same as the four-argument zip with full paths as entry names, except that DELETE_ON_ZIP
	 * controls deletion; an Error becomes an Exception with a message.
	 */
	public static void zip(String zipFile, File[] fileList) throws Exception
	{
		try {
			if (zipFile == null) {
				throw new Exception("No zip file name specified");
			}
			
			if (fileList.length == 0) {
				throw new Exception("No files passed to zip");
			}
		
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			
			for (int i = 0; i < fileList.length; i++) {
				if ((fileList[i].exists()) &&
					(fileList[i].isFile())) {
					FileInputStream in = new FileInputStream(fileList[i]);
					
					out.putNextEntry(new ZipEntry(fileList[i].getPath()));
					
					Utils.streamCopy(in, out);
					
					out.closeEntry();
					in.close();
					
					if (DELETE_ON_ZIP)
						fileList[i].delete();
				}				
			}
			
			out.close();
		} catch (Error e) {
			throw new Exception("Not enough memory to zip data");
		}
	}
}
