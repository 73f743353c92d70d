/*
 * Work the scheduler runs; implementations are built reflectively by class name.
 */
package com.quatelin.mobile.syncadapters.scheduler;

import android.content.Context;

public interface ScheduledTask {
	public void perform(Context context);
}
