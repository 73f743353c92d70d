package com.quatelin.io.inspector.criteria;

import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.Inspectable;
import com.quatelin.io.inspector.InspectableFile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Matches a file whose content holds a byte sequence: anywhere for position
 * -1, otherwise at that offset.
 */
public class ContainsBytesCriteria extends Criteria {

	private static final int BUFFER_SIZE = 8192;

	private long position;
	private byte[] bytes;

	public ContainsBytesCriteria(long position, byte[] bytes) {
		this.position = position;
		this.bytes = bytes;
	}

	@Override
	protected boolean meets(Inspectable inspectable) throws Exception {
		if (!(inspectable instanceof InspectableFile))
			return false;
		InputStream in = ((InspectableFile) inspectable).getInputStream();
		try {
			return position < 0 ? find(in) : at(in);
		} finally {
			in.close();
		}
	}

	private boolean at(InputStream in) throws Exception {
		byte[] skipped = new byte[BUFFER_SIZE];
		for (long left = position; left > 0;) {
			int read = in.read(skipped, 0, (int) Math.min(left, skipped.length));
			if (read < 0)
				return false;
			left -= read;
		}
		byte[] data = new byte[bytes.length];
		try {
			new DataInputStream(in).readFully(data);
		} catch (EOFException e) {
			return false;
		}
		return Arrays.equals(data, bytes);
	}

	/**
	 * Searches the stream in blocks, keeping the tail of each block so a match
	 * across two blocks is found.
	 */
	private boolean find(InputStream in) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE + bytes.length];
		int kept = 0;
		int read;
		while ((read = in.read(buffer, kept, buffer.length - kept)) > 0) {
			int length = kept + read;
			for (int i = 0; i + bytes.length <= length; i++) {
				int j = 0;
				while (j < bytes.length && buffer[i + j] == bytes[j])
					j++;
				if (j == bytes.length)
					return true;
			}
			kept = Math.min(bytes.length - 1, length);
			System.arraycopy(buffer, length - kept, buffer, 0, kept);
		}
		return false;
	}
}
