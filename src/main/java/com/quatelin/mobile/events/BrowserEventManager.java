package com.quatelin.mobile.events;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.quatelin.events.Event;
import com.quatelin.events.EventManager;
import com.quatelin.mobile.debug.Debug;

/**
 * Watches the browser's history and fires a {@link UrlRequestEvent} for each
 * address visited after the manager started.
 */
public class BrowserEventManager extends EventManager {

	/**
	 * A visited address.
	 */
	public static class UrlRequestEvent extends Event {

		public String url = null;

		public UrlRequestEvent() {
			super("UrlRequest");
		}
	}

	/**
	 * The browser's history provider (android.provider.Browser.BOOKMARKS_URI).
	 */
	private static final Uri HISTORY = Uri.parse("content://browser/bookmarks");
	private static final String URL = "url";
	private static final String DATE = "date";

	private final Context context;
	private long lastVisit = 0;

	private final ContentObserver observer = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			fireNewVisits();
		}
	};

	public BrowserEventManager(Context context) {
		this.context = context;
	}

	/**
	 * Notes the latest visit so far, then follows the history's changes.
	 */
	@Override
	public void run() {
		try {
			Cursor cursor = context.getContentResolver().query(HISTORY, new String[] { DATE }, null, null, DATE + " DESC");
			if (cursor != null) {
				if (cursor.moveToFirst())
					lastVisit = cursor.getLong(0);
				cursor.close();
			}
			context.getContentResolver().registerContentObserver(HISTORY, true, observer);
		} catch (Exception e) {
			Debug.log("Could not watch the browser history", e);
		}
	}

	@Override
	protected void onStop() {
		context.getContentResolver().unregisterContentObserver(observer);
	}

	private synchronized void fireNewVisits() {
		try {
			Cursor cursor = context.getContentResolver().query(HISTORY, new String[] { URL, DATE }, DATE + " > ?",
					new String[] { Long.toString(lastVisit) }, DATE + " ASC");
			if (cursor == null)
				return;
			try {
				while (cursor.moveToNext()) {
					UrlRequestEvent event = new UrlRequestEvent();
					event.url = cursor.getString(0);
					lastVisit = Math.max(lastVisit, cursor.getLong(1));
					notifyListeners(event, null);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Debug.log("Could not read the browser history", e);
		}
	}
}
