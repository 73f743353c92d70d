package com.quatelin.mobile.application;

import android.app.Application;
import android.content.Context;

/**
 * Application base that keeps the process' application context for the library's static helpers.
 */
public class AndroidApplication extends Application {
	private static Context context = null;
	
	/**
	 * Kept here rather than in onCreate, because subclasses need not call super.onCreate().
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		context = this;
	}
	
	/**
	 * Returns the application context, or null before the application is attached.
	 * 
	 * @return The Context object.
	 */
	public static Context getContext() {
		return context;
	}
}
