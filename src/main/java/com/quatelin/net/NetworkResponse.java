/*
 * Wraps the result of an HTTP request (status code, message and body stream), either from given
 * values or read from an HttpURLConnection. The body can be read from the live stream, or
 * bufferStream can copy it once into memory. After a successful copy, getStream returns the
 * in-memory copy, and the source stream and connection are released. setUpdateableObject must be
 * called before bufferStream for the copy to pass it along.
 */
package com.quatelin.net;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NetworkResponse {

	private int responseCode = -1;
	private String responseMessage = null;
	private InputStream stream = null;
	private ByteArrayInputStream buffer = null;
	private HttpURLConnection connection = null;
	private String url = null;
	private UpdateableObject update = null;

	public NetworkResponse(int responseCode, String responseMessage, InputStream stream) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.stream = stream;
	}

	public NetworkResponse(HttpURLConnection connection) throws Exception {
		this.connection = connection;
		this.responseCode = connection.getResponseCode();
		this.responseMessage = connection.getResponseMessage();
		this.stream = connection.getInputStream();

		// A null body stream leaves nothing to read later, so the connection is released at once.
		if (this.stream == null) {
			connection.disconnect();
		}
	}

	public NetworkResponse(int responseCode, String responseMessage, String url, InputStream stream) {
		this(responseCode, responseMessage, stream);
		this.url = url;
	}

	public int getResponseCode() {
		return responseCode;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}		
	
	public String getUrl() {
		return this.url;
	}

	public InputStream getStream() {
		return this.buffer != null ? this.buffer : this.stream; 
	}

	public void setUpdateableObject(UpdateableObject update) {
		this.update = update;
	}

	public boolean bufferStream() {
		boolean result = true;

		// Buffering happens at most once; later calls find the buffer and return true without
		// touching the stream.
		if (this.buffer == null) {
			if (this.stream == null) {
				result = false;
			} else {
				try {
					// Copying needs free memory of at least 2.25 times the bytes the stream
					// reports as available, e.g. 1000 available bytes need 2250 free; otherwise
					// nothing is copied and false is returned.
					if (Utils.availableMemory() < (this.stream.available() * 2.25)) {
						result = false;
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream(this.stream.available());
						Utils.streamCopy(this.stream, out, this.update);
						this.buffer = new ByteArrayInputStream(out.toByteArray());
						this.stream.close();
						if (this.connection != null) {
							this.connection.disconnect();
						}
					}
				} catch (Exception e) {
					// Any failure while copying or closing leaves the buffer unset, so getStream
					// keeps returning the original stream.
					result = false;
				}
			}
		}

		return result;
	}
}
