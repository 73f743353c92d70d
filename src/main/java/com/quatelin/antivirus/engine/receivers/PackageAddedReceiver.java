/*
 * Handles package broadcasts: a removal makes the engine re-check its threat list, and other
 * actions start an app scan when new-app scanning is enabled.
 */
package com.quatelin.antivirus.engine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.debug.Debug;

public class PackageAddedReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		AntivirusEngine engine = AntivirusEngine.getInstance(context);

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			engine.verifyThreatList();
		} else if (engine
				.isEnabled(AntivirusEngine.Configuration.SCAN_NEW_APPS)) {

			boolean update = false;
			if (intent != null) {
				update = intent.getBooleanExtra(
						Intent.EXTRA_REPLACING, false);
			}

			// An ACTION_PACKAGE_ADDED with EXTRA_REPLACING true is an update and is skipped; any
			// other action reaching here is scanned.
			if ((intent != null)
					&& (!intent.getAction().equals(
							Intent.ACTION_PACKAGE_ADDED) || !update)) {

				try {
					String input = intent.getDataString();
					// A data string such as package:com.example.app splits at the colon, leaving
					// com.example.app as the package name.
					String[] parts = input.split(":");
					String packageName = parts[1].trim();
					engine.scanApp(packageName);
				} catch (Exception e) {
					Debug.log("Problem starting new scan of newly installed app",
							e);
				}
			}
		}
	}
}
