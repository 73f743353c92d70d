package com.quatelin.mobile.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class AutoSaveMetricLockerTest {
	private static Settings open() {
		Settings settings = new Settings(RuntimeEnvironment.getApplication(), "metrics", Context.MODE_PRIVATE);
		// Synchronous commits let saved(), which opens its own Settings, see each change as soon
		// as the call returns.
		settings.setCommitType(Settings.CommitType.Synchronous);
		return settings;
	}

	private static AutoSaveMetricLocker saved() {
		// Reads the stored copy back, not the live locker, so the test checks what was saved.
		return (AutoSaveMetricLocker) open().get("locker", null);
	}

	@Test
	public void everyChangeIsSavedUntilAutoSaveIsOff() {
		AutoSaveMetricLocker metrics = new AutoSaveMetricLocker();
		metrics.enableAutoSave(open(), "locker");
		metrics.increment("scans");
		metrics.increment("scans");
		assertEquals(Integer.valueOf(2), saved().get("scans"));
		metrics.decrement("scans");
		metrics.put("threats", 4);
		metrics.putAll(Collections.singletonMap("apps", 9));
		assertEquals(Integer.valueOf(1), saved().get("scans"));
		assertEquals(Integer.valueOf(4), saved().get("threats"));
		assertEquals(Integer.valueOf(9), saved().get("apps"));
		metrics.remove("apps");
		assertFalse(saved().containsKey("apps"));

		metrics.disableAutoSave();
		metrics.increment("scans");
		// The live count is now 2, but the stored value stays at 1 once auto-save is off.
		assertEquals(Integer.valueOf(1), saved().get("scans"));
	}
}
