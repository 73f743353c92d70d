/*
 * Downloads a URL to this file's path through NetworkManager, writing first to a sibling file
 * ending in .tms and renaming it over the target only after an attempt succeeds; isDownloaded
 * reports the outcome of the latest download call.
 */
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

	/**
	 * With attempts of 1 or less one try is made; earlier failures are retried at once, and the
	 * last failure, a failed rename or any other exception makes the method return false.
	 */
	public boolean download(UpdateableObject update, int attempts) {
		boolean result = true;
		try {
			getAbsoluteFile().getParentFile().mkdirs();
			File tmpFile = new File(getPath() + TMP_XTN);
			for (int i = 1;; i++) {
				try {
					NetworkManager.getInstance().downloadFile(source, tmpFile, update);
					break;
				} catch (Exception e) {
					// A failed attempt is tried again until attempts are used up.
					if (i >= attempts) {
						throw e;
					}
				}
			}
			// The old target is deleted first because renameTo can fail on some platforms when the
			// destination already exists.
			this.delete();
			if (!tmpFile.renameTo(this)) {
				throw new Exception("Could not rename " + tmpFile + " to " + this);
			}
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
