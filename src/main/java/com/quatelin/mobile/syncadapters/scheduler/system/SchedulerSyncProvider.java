package com.quatelin.mobile.syncadapters.scheduler.system;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider the sync framework requires for the scheduler's
 * authority (the string fxr_syncadapter_scheduler_Provider). The scheduler
 * syncs no data, so it holds none.
 */
public class SchedulerSyncProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// There is nothing to set up. true reports that the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No data is held: queries return no cursor, type and insert return null, and changes
		// report 0 rows.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
