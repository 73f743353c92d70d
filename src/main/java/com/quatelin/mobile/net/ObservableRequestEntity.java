/*
 * Wraps an HTTP request entity so that its body is written through a counting stream. The stream
 * reports the running byte total to a listener, blocks writes while paused, and aborts with
 * RequestCanceledException once canceled. Optional pre and post byte arrays are written around the
 * wrapped content and added to the reported length. Pause and cancel requests made before writeTo
 * are kept in flags and applied when writeTo creates the stream; after that they go straight to
 * the stream.
 */
package com.quatelin.mobile.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ObservableRequestEntity extends HttpEntityWrapper {

	private long	id		= 0;
	private ProgressListener	listener		= null;
	private byte[] preEntityData				= null;
	private byte[] postEntityData				= null;
	/**
	 * Stays null until writeTo runs, so pause and cancel before then only set the flags below.
	 */
	private CountingOutputStream	cout	= null;
	private boolean						paused		= false;
	private boolean						canceled		= false;
	private boolean cancelNotified = false;
	
	/**
	 * ProgressListener
	 * 
	 * Used to notify the application of upload progress.
	 * 
	 */
	public static interface ProgressListener {
		void transferred(long num);
		void canceled();
		void paused();
		void resumed();
	}
	
	/**
	 * CountingOutputStream
	 * 
	 * Used to track the progress of an upload.
	 * 
	 */
	private class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener	listener;
		private long										transferred;
		/**
		 * Writers wait on this lock while paused; resume and cancel both call notifyAll so a
		 * blocked writer wakes and rechecks the flags.
		 */
		private Object pauseLock = new Object();
		private boolean paused = false;
		private boolean cancel = false;

		CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// Interruptions are swallowed, and the loop only exits on resume or cancel.
			if (paused) {
				synchronized(this.pauseLock) {
					while(paused && !cancel) {
						try {
							this.pauseLock.wait();
						}
						catch(Exception e) { }
					}
				}
			}
			
			// internalCancel always throws, so after a cancel no further bytes reach the
			// underlying stream.
			if (cancel) { 
				ObservableRequestEntity.this.internalCancel();
			}
			
			out.write(b,off,len);
			// The total is cumulative across every write, including pre and post data: writes of
			// 100 then 50 bytes report 100, then 150.
			transferred += len;
			listener.transferred(transferred);
		}

		public void write(int b) throws IOException {
			if (paused) {
				synchronized(this.pauseLock) {
					while(paused && !cancel) {
						try {
							this.pauseLock.wait();
						}
						catch(Exception e) { }
					}
				}
			}
			
			if (cancel) { 
				ObservableRequestEntity.this.internalCancel();
			}
			
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
		
		public void cancel() {
			cancel = true;
			// The underlying stream is closed before blocked writers are woken, so a woken writer
			// sees cancel and throws.
			try { out.close(); } catch(Exception e) {}
			synchronized(pauseLock) { pauseLock.notifyAll(); }
		}
		
		public void pause() {
			// Only sets the flag: a write already past the check finishes, and the next write call
			// blocks.
			paused = true;
		}
		
		public void resume() {
			paused = false;
			synchronized(pauseLock) { pauseLock.notifyAll(); }
		}
	}

	/**
	 * ObservableRequestEntity
	 * 
	 * @param id
	 * @param entity
	 * @param listener
	 */
	public ObservableRequestEntity(long id, final HttpEntity entity, ProgressListener listener) {
		super(entity);
		
		this.id = id;
		this.listener = listener;
	}
	
	public long getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.entity.HttpEntityWrapper#writeTo(java.io.OutputStream)
	 */
	public void writeTo(final OutputStream out) throws IOException {
		// An existing counting stream is reused rather than wrapped again, so each byte passes
		// through a single counter.
		if(out instanceof CountingOutputStream)
			this.cout = (CountingOutputStream)out;
		else
			this.cout = new CountingOutputStream(out, listener);

		// Applies flags recorded before the stream existed; a prior cancel throws here before any
		// byte is written.
		if (paused) { cout.pause(); }
		if (canceled) { 
			cout.cancel(); 
			this.internalCancel();
		}
		
		// The write order is pre data, wrapped content, then post data, which matches the total in
		// getContentLength.
		if(preEntityData != null)
			cout.write(preEntityData);
		
		wrappedEntity.writeTo(cout);
		if(postEntityData != null)
			cout.write(postEntityData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.entity.HttpEntityWrapper#getContentLength()
	 */
	public long getContentLength() {
		// An unknown wrapped length (-1) stays unknown.
		long len = super.getContentLength();
		if(len < 0)
			return len;

		// For example, wrapped length 1000 with 20 pre bytes and 10 post bytes gives 1030.
		if(this.preEntityData != null)
			len += this.preEntityData.length;
		if(this.postEntityData != null)
			len += this.postEntityData.length;
		
		return len;
	}
	
	public void setPostEntityData(byte[] data) { this.postEntityData = data; }
	public void setPreEntityData(byte[] data) { this.preEntityData = data; }
	public byte[] getPostEntityData() { return this.postEntityData; }
	public byte[] getPreEntityData() { return this.preEntityData; }
	/**
	 * Does not call the listener itself; listener.canceled fires when a write reaches the flag
	 * through internalCancel.
	 */
	public void cancel() { canceled = true; if (cout != null) { cout.cancel(); } }
	/**
	 * The listener is told immediately, even when no write has started yet.
	 */
	public void pause() { paused = true; if (cout != null) { cout.pause(); } listener.paused(); }
	public void resume() { paused = false; if (cout != null) { cout.resume(); } listener.resumed(); }

	/**
	 * Throws on every call, but calls the listener's canceled method only the first time.
	 */
	private void internalCancel() throws RequestCanceledException {
		if (!cancelNotified) { cancelNotified = true; listener.canceled(); }
		throw new RequestCanceledException();
	}
	
    public static class RequestCanceledException extends IOException {
    	public String toString() { return "Request canceled"; } 
    }
}
