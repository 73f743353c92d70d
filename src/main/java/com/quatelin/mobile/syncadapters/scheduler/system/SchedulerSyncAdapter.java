/*
 * Runs a scheduled task when the Android sync framework calls this adapter: onPerformSync reads
 * the task id from the sync extras, looks the task up through SyncAdapterScheduler and performs it
 * with the adapter's context, while extras without the id only produce a log line.
 */
package com.quatelin.mobile.syncadapters.scheduler.system;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.syncadapters.scheduler.ScheduledTask;
import com.quatelin.mobile.syncadapters.scheduler.SyncAdapterScheduler;

public class SchedulerSyncAdapter extends AbstractThreadedSyncAdapter {

	private ContentResolver mContentResolver;

	public SchedulerSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
	}

	public SchedulerSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Debug output is switched on globally at the start of every sync and is left on
		// afterwards.
		Debug.enabled = true;
		try {
			if (extras.containsKey(SyncAdapterScheduler.BUNDLE_KEY_ID)) {
				ScheduledTask task = SyncAdapterScheduler.getScheduledTaskById(getContext(), extras.getLong(SyncAdapterScheduler.BUNDLE_KEY_ID));
				task.perform(getContext());
			} else {
				Debug.log("Bundle does not contain a task ID");
			}
		} catch (Exception e) {
			// Any exception from the lookup or from perform is only logged, and syncResult records
			// no error.
			Debug.log(e);
		}

	}

}
