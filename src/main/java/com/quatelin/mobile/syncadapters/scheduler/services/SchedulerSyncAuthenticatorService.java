/*
 * Exposes the scheduler's account authenticator. onCreate creates one authenticator for each
 * service instance, and onBind returns its binder, so onCreate must run first.
 */
package com.quatelin.mobile.syncadapters.scheduler.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatelin.mobile.syncadapters.scheduler.system.SchedulerSyncAuthenticator;

public class SchedulerSyncAuthenticatorService extends Service {
	private SchedulerSyncAuthenticator mAuthenticator;
	
	@Override
	public void onCreate() {
		mAuthenticator = new SchedulerSyncAuthenticator(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

}
