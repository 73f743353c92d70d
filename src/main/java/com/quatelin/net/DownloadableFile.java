package com.quatelin.net;

import com.quatelin.gui.UpdateableObject;

import java.io.File;
import java.net.URL;

public class DownloadableFile extends File {
	private static final int ATTEMPTS = 3;
	private static String TMP_XTN = ".tms";
	private URL source = null;
	private boolean status = false;

	public DownloadableFile(String dest, URL source) {
		super(dest);
		setSource(source);
	}

	public boolean download() {
		return download(null, ATTEMPTS);
	}

	public boolean download(UpdateableObject update) {
		return download(update, ATTEMPTS);
	}

	public boolean download(UpdateableObject update, int attempts) {
		boolean result = true;
		try {
			mkdirs();
			// Downloads into a sibling file with the ".tms" suffix, so the destination is replaced
			// only after the download finishes.
			File tmpFile = new File(getPath() + TMP_XTN);
			NetworkManager.getInstance().downloadFile(source, tmpFile, update);
			// The old file is removed first so the rename can take its place.
			this.delete();
			tmpFile.renameTo(this);
			status = true;
		} catch (Exception e) {
			status = false;
			result = false;
		}
		return result;
	}

	public void setSource(URL source) {
		this.source = source;
	}

	public URL getSource() {
		return source;
	}

	public boolean isDownloaded() {
		return status;
	}
}
