/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (sign-in service; no SDK with the
 * members the code calls is served). Each Graph request and upload runs on its own thread, as the
 * SDK's do, and ends in the error a device that can't reach the Facebook service gets: an
 * IOException. An upload waits while uploads are paused and reports a cancel made before it ends.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * The SDK sends the parameters with the request; this stub ignores them.
	 */
	public void request(final String graphPath, Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				Facebook.log(httpMethod + " " + graphPath + (facebook.isSessionValid() ? "" : " without a session"));
				listener.onIOException(new IOException(Facebook.UNAVAILABLE), state);
			}
		}.start();
	}

	public void request(final long id, final String graphPath, HashMap<String, Object> parameters,
			final String httpMethod, DataListener dataListener, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (Util.awaitUpload(id)) {
						listener.onCanceled(state);
						return;
					}
				} catch (InterruptedException e) {
					listener.onException(e, state);
					return;
				}
				Facebook.log(httpMethod + " upload " + id + " to " + graphPath);
				listener.onIOException(new IOException(Facebook.UNAVAILABLE), state);
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);

		public void onException(Exception e, Object state);

		public void onCanceled(Object state);
	}
}
