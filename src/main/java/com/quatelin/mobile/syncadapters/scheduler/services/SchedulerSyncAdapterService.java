/*
 * Hosts the scheduler's sync adapter. onCreate builds one adapter from the application context and
 * keeps it in a static field shared by every instance of the service, and onBind returns that
 * adapter's binder.
 */
package com.quatelin.mobile.syncadapters.scheduler.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.syncadapters.scheduler.system.SchedulerSyncAdapter;

public class SchedulerSyncAdapterService extends Service {
	
	private static SchedulerSyncAdapter syncAdapter = null;
	private static final Object syncAdapterLock = new Object();
	public SchedulerSyncAdapterService(){}

	@Override
	public void onCreate() {
		Debug.log("Scheduler sync service created");
		// The lock ensures that only one adapter is created even if several service instances
		// start concurrently.
		synchronized(SchedulerSyncAdapterService.syncAdapterLock){
			if (syncAdapter == null){
				syncAdapter = new SchedulerSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {		
		Debug.log("Binding to scheduler sync adapter");
		return syncAdapter.getSyncAdapterBinder();
	}

}
