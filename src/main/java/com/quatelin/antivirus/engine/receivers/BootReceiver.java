/*
 * Starts MonitorService on every broadcast this receiver gets, and the service then decides from
 * the configuration whether to keep running.
 */
package com.quatelin.antivirus.engine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.mobile.debug.Debug;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Failures are only logged, so a refused service start does not crash the receiver.
		try {
			Intent i = new Intent(context, MonitorService.class);
			context.startService(i);
		} catch (Exception e) {
			Debug.log("Problem with boot receiver", e);
		}
	}
}
