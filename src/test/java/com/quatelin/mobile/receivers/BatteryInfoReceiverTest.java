package com.quatelin.mobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.listeners.BatteryInfoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class BatteryInfoReceiverTest {
	private final List<String> heard = new ArrayList<String>();

	private final BatteryInfoListener listener = new BatteryInfoListener() {
		public void onChargerConnected(ChargerType type) {
			heard.add("charger " + type);
		}

		public void onChargerDisconnected(ChargerType type) {
			heard.add("unplugged " + type);
		}

		public void onBatteryLevelChanged(int level, int minutes) {
			heard.add("level " + level + " " + minutes);
		}

		public void onVoltageChange(int voltage) {
			heard.add("voltage " + voltage);
		}

		public void onTemperatureChange(double temperature) {
			heard.add("temperature " + temperature);
		}

		public void onTechnologyChange(String technology) {
			heard.add("technology " + technology);
		}

		public void onHealthChange(Health health) {
			heard.add("health " + health);
		}
	};

	private static Intent battery(int plugged, int level, int voltage) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra("plugged", plugged);
		intent.putExtra("level", level);
		// With a scale of 200, level 150 reports as 75 and 148 as 74.
		intent.putExtra("scale", 200);
		intent.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
		intent.putExtra("voltage", voltage);
		// Given in tenths of a degree: 315 reports as 31.5.
		intent.putExtra("temperature", 315);
		intent.putExtra("technology", "Li-ion");
		return intent;
	}

	private void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportsTheStickyStateThenOnlyWhatChanges() {
		Context context = RuntimeEnvironment.getApplication();
		// Sticky, so requestAllNotifications can read the current state without a new broadcast
		// arriving.
		context.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_USB, 150, 4100));
		BatteryInfoReceiver receiver = new BatteryInfoReceiver();
		receiver.addListener(listener);
		receiver.requestAllNotifications(context);
		// The first report covers every field, with -1 minutes before any drop in level has been
		// seen.
		assertEquals(Arrays.asList("charger USB", "level 75 -1", "health GOOD", "voltage 4100", "temperature 31.5",
				"technology Li-ion"), heard);

		// Cleared after registering, so nothing registration delivers from the sticky broadcast is
		// counted.
		receiver.registerSelf(context);
		heard.clear();
		// Only the voltage differs from the sticky state, so only the voltage is reported.
		deliver(context, battery(BatteryManager.BATTERY_PLUGGED_USB, 150, 4000));
		assertEquals(Arrays.asList("voltage 4000"), heard);

		heard.clear();
		// Plugged 0 is reported as unplugged with type NONE.
		deliver(context, battery(0, 148, 4000));
		assertEquals(2, heard.size());
		assertEquals("unplugged NONE", heard.get(0));
		// the estimate of minutes left follows the time the level took to drop
		assertTrue(heard.get(1), heard.get(1).startsWith("level 74 "));
		// A voltage change alone leaves the estimate standing.
		heard.clear();
		deliver(context, battery(0, 148, 3950));
		assertEquals(Arrays.asList("voltage 3950"), heard);

		receiver.unregisterSelf(context);
		heard.clear();
		// Once unregistered, changes to the plug, the level and the voltage all go unheard.
		deliver(context, battery(BatteryManager.BATTERY_PLUGGED_AC, 100, 3900));
		assertEquals(0, heard.size());
	}
}
