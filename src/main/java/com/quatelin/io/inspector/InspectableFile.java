package com.quatelin.io.inspector;

import com.quatelin.inspector.Inspectable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A file, or an entry of a zip file, for a {@link FileInspector}.
 */
public class InspectableFile implements Inspectable {

	private File file = null;
	private ZipFile zip = null;
	private ZipEntry entry = null;

	public InspectableFile(File file) {
		this.file = file;
	}

	InspectableFile(ZipFile zip, ZipEntry entry) {
		this.zip = zip;
		this.entry = entry;
	}

	/**
	 * @return the file, or null for a zip entry
	 */
	File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file != null ? file.getName() : entry.getName();
	}

	public long getSize() {
		return file != null ? file.length() : entry.getSize();
	}

	/**
	 * @return a new stream over the content, which the caller closes
	 */
	public InputStream getInputStream() throws IOException {
		return file != null ? new FileInputStream(file) : zip.getInputStream(entry);
	}
}
