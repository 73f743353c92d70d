/*
 * Scheduled task that asks the engine to check for a database update every time the scheduler runs
 * it.
 */
package com.quatelin.antivirus.engine.tasks;

import android.content.Context;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.syncadapters.scheduler.ScheduledTask;

public class ScheduledDatabaseTask implements ScheduledTask {

	@Override
	public void perform(Context context) {
		AntivirusEngine.getInstance(context).checkForDatabaseUpdate();

	}

}
