/*
 * Builds a SocialAdapter from its class with the no-argument constructor and initializes it; a
 * failure in either step returns null rather than throwing.
 */
package com.quatelin.mobile.social;

import android.app.Activity;

import java.io.File;

public class SocialAdapterFactory {
	public static final SocialAdapter getAdapter(Class<? extends SocialAdapter> adapter, String id, File workingPath) {
		// Passes a null activity to initialize.
		return getAdapter(adapter, null, id, workingPath);
	}

	public static final SocialAdapter getAdapter(Class<? extends SocialAdapter> adapter, Activity act, String id,
			File workingPath) {
		SocialAdapter newAdapter;
		try {
			newAdapter = adapter.newInstance();
			newAdapter.initialize(act, id, workingPath);
		} catch (Exception e) {
			newAdapter = null;
		}

		return newAdapter;
	}
}
