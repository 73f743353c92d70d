/*
 * Runs two independent monitors: a recursive file observer that scans each file closed after
 * writing, and a browser URL listener that scans requested URLs. Each start command reloads the
 * configuration and switches both monitors to match it, and the service stops itself when neither
 * runs. State is static, and both synchronized toggles return early when nothing changes, so
 * repeated start commands create no duplicate observers or listeners.
 */
package com.quatelin.antivirus.engine.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.events.Event;
import com.quatelin.events.EventListener;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.events.BrowserEventManager;
import com.quatelin.mobile.events.BrowserEventManager.UrlRequestEvent;
import com.quatelin.mobile.io.RecursiveFileObserver;

import java.io.File;

public final class MonitorService extends Service {

	public final static String ACTION_START_FILE_MONITOR = "startFileMonitor";

	public final static String ACTION_STOP_FILE_MONITOR = "stopFileMonitor";

	public final static String ACTION_START_SAFE_BROWSING = "startSafeBrowsing";

	public final static String ACTION_STOP_SAFE_BROWSING = "stopSafeBrowsing";

	/**
	 * Assigned in onCreate and read later by the file observer callback and the URL listener.
	 */
	private static AntivirusEngine engine = null;

	private static RecursiveFileObserver observer = null;

	private static BrowserEventManager browserEventManager = null;

	private static boolean fileMonitorRunning = false;

	private static boolean safeBrowsingRunning = false;

	/**
	 * Watching only CLOSE_WRITE means a file is scanned once it has been fully written, not on
	 * every write.
	 */
	private final static int CHANGE_MASK = FileObserver.CLOSE_WRITE;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		engine = AntivirusEngine.getInstance(this);

		browserEventManager = new BrowserEventManager(this);

	}

	@Override
	public void onDestroy() {
		// Both monitors are switched off first, so neither keeps running after the service is
		// gone.
		startFileMonitor(false);
		startSafeBrowsing(false);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reloading the configuration first makes the isEnabled checks below see current settings.
		engine.forceUpdateConfiguration();

		startFileMonitor(engine.isEnabled(AntivirusEngine.Configuration.SCAN_NEW_FILES));

		startSafeBrowsing(engine.isEnabled(AntivirusEngine.Configuration.SAFE_BROWSING));

		// With nothing to monitor the service ends; otherwise START_STICKY asks the system to
		// recreate it if it is killed.
		if (!fileMonitorRunning && !safeBrowsingRunning) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		
		return START_STICKY;
	}

	private synchronized void startFileMonitor(boolean startMonitor) {

		// Returning early on an unchanged state keeps repeated calls from starting a second
		// observer.
		if (startMonitor == fileMonitorRunning) {
			return;
		}
		fileMonitorRunning = startMonitor;

		if (startMonitor) {

			String appPath = null;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				appPath = packageInfo.applicationInfo.dataDir;
			} catch (Exception e) {
				Debug.log("Could not determine application path");
			}

			// Watches external storage when it is mounted, otherwise the app's internal files
			// directory.
			File monitorPath;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				monitorPath = Environment.getExternalStorageDirectory();
			} else {
				monitorPath = this.getFilesDir();
			}

			observer = new RecursiveFileObserver(
					monitorPath.getAbsolutePath(), CHANGE_MASK) {

				@Override
				public void onEvent(int event, String path) {
					try {
						// The setting is checked again on each event, because it can be turned off
						// before the monitor is stopped.
						if (engine
								.isEnabled(AntivirusEngine.Configuration.SCAN_NEW_FILES)) {
							File file = new File(path);
							engine.scanFile(file);
						}
					} catch (Exception e) {
						Debug.log(e);
					}
				}
			};

			// Excluding the app's own data directory keeps files it writes itself from triggering
			// scans.
			if (appPath != null) {
				observer.exclude(appPath);
			}

			observer.startWatching();

			Debug.log("File monitor service started");
		} else {
			observer.stopWatching();
			Debug.log("File monitor service stopped");
		}
	}

	private EventListener browserEventListener = new EventListener() {

		public Event[] getEvents() {

			return new Event[] { new UrlRequestEvent() };
		}

		public void onEvent(Event event) {

			if (event instanceof UrlRequestEvent) {
				UrlRequestEvent urlRequest = (UrlRequestEvent) event;
				try {
					engine.scanUrl(urlRequest.url);
				} catch (Exception e) {
					Debug.log(e);
				}
				
			}

		}
	};

	private synchronized void startSafeBrowsing(boolean startMonitor) {
		if (startMonitor == safeBrowsingRunning) {
			return;
		}

		safeBrowsingRunning = startMonitor;
		if (startMonitor) {
			browserEventManager.addListener(browserEventListener);
			browserEventManager.start();
		} else {
			browserEventManager.removeListener(browserEventListener);
			browserEventManager.stop();
		}

	}
}
