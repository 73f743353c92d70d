/*
 * Stand-in for the Facebook Android SDK's Facebook class (sign-in service; no SDK with these members
 * is served). It keeps the access token and its expiry, and answers every login and token refresh
 * with the error a device without the Facebook service gives. It reaches no Facebook server.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	/**
	 * Message of every error this stand-in reports.
	 */
	static final String UNAVAILABLE = "The Facebook service is not available on this device";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * @param time expiry in milliseconds since the epoch; 0 means the token does not expire
	 */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * A session is valid while a token is held and has not expired.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Login needs the Facebook service, so the listener is told it can't be reached.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		log("authorize " + appId);
		listener.onError(new DialogError(UNAVAILABLE));
	}

	/**
	 * Nothing is pending here, since authorize never opens a login screen.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The SDK calls the listener only when this returns true; this stub calls onError and returns
	 * false.
	 */
	public boolean extendAccessToken(Context context, ServiceListener listener) {
		log("extendAccessToken " + appId);
		listener.onError(new Error(UNAVAILABLE));
		return false;
	}

	/**
	 * The SDK extends only a token that is due and otherwise returns true; this stub always tries.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return extendAccessToken(context, listener);
	}

	/**
	 * Ends the session on this device; there is no server session to end.
	 */
	public void logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
	}

	static void log(String message) {
		if (Util.ENABLE_LOG) {
			android.util.Log.d("Facebook-stand-in", message);
		}
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(Error e);
	}
}
