/*
 * Scheduled task that starts ScanService with the scheduled-scan flag set, leaving the scan itself
 * to that service.
 */
package com.quatelin.antivirus.engine.tasks;

import android.content.Context;
import android.content.Intent;

import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.mobile.syncadapters.scheduler.ScheduledTask;

public class ScheduledScanTask implements ScheduledTask {

	@Override
	public void perform(Context context) {
		Intent intent = new Intent(context, ScanService.class);
		// Setting the flag to true is how the service knows the start came from the scheduler.
		intent.putExtra(ScanService.INTENT_RUN_SCHEDULED_SCAN, true);
		context.startService(intent);

	}

}
