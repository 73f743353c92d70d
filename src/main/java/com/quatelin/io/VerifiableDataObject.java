package com.quatelin.io;

import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.HashType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file whose content may be held in memory instead of on disk, and checked against an expected
 * MD5 hash.
 */
public class VerifiableDataObject extends File {
	private static final long serialVersionUID = 6230941755370012937L;

	private byte[] data = null;
	private String comparativeHash = null;

	public VerifiableDataObject(File file) {
		// Only the path is taken. Data and hash start unset.
		super(file.getPath());
	}

	public VerifiableDataObject(String path) {
		super(path);
	}

	/**
	 * Once set, the content is read from this data rather than from the file.
	 */
	public void setData(byte[] data) {
		// The array is kept as given, not copied, so later changes to it change the content.
		this.data = data;
	}

	/**
	 * @param hash the expected MD5 hash of the content, in hexadecimal
	 */
	public void setComparativeHash(String hash) {
		this.comparativeHash = hash;
	}

	/**
	 * @return true when the content's MD5 hash equals the comparative hash
	 */
	public boolean verify() throws Exception {
		// Without a comparative hash the check is always false. Case is ignored, so upper- and
		// lower-case hex compare equal.
		return comparativeHash != null && comparativeHash.equalsIgnoreCase(Cryptography.getHash(HashType.MD5, this));
	}

	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream from the start, and the caller closes it.
		return data != null ? new ByteArrayInputStream(data) : new FileInputStream(this);
	}
}
