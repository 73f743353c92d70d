/*
 * Runs antivirus scans as an Android service: a full scan of installed apps and then external
 * storage files on a background ScanThread, plus one-shot checks of a single file, app, app
 * descriptor or website, and database update checks. onStartCommand picks the action from the
 * intent's extras. Progress and results go out as Messages (what is the EventListener.Event
 * ordinal, with optional Serializable "data") to Messengers registered through IncomingHandler,
 * and also to the engine's remote listener. State lives in static fields shared by the service,
 * the handler and the worker threads: engine.scanStatus holds the scan record, and cancelScan and
 * scanStatus.paused are flags the handler sets and the scan loops poll between items. Once a full
 * scan ends, or a one-shot check outside a full scan finds a threat, unload stops the service.
 */
package com.quatelin.antivirus.engine;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.io.inspector.InspectableFile;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.application.ApplicationDescriptor;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.support.permissions.Permissions;
import com.quatelin.net.inspector.InspectableWebsite;
import com.quatelin.net.inspector.WebsiteInspector;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class ScanService extends Service {


	/**
	 * Appends the process id, so each log line names the process that wrote it.
	 */
	private static final String TAG = ScanService.class.getSimpleName() + " - " + android.os.Process.myPid();
	/**
	 * Tag of the partial wake lock that ScanThread holds for the whole full scan.
	 */
	private static final String WAKE_LOCK_MSG = "Antivirus engine scan in progress";

	/**
	 * Intent extra keys. INTENT_CONFIG only matters alongside a full or scheduled scan.
	 * onStartCommand tests the action keys in a fixed order, so an intent carrying several runs
	 * only the first one found.
	 */
	static final String INTENT_CONFIG = "scanConfiguration";
	static final String INTENT_SCAN_ALL = "scanAll";
	/**
	 * Also marks the full scan as scheduled. That selects the stored scheduled configuration, the
	 * SCHEDULED status type and the scheduled analytics labels.
	 */
	public static final String INTENT_RUN_SCHEDULED_SCAN = "runScheduledScan";
	static final String INTENT_SCAN_FILE = "scanFile";
	static final String INTENT_SCAN_APP = "scanApp";
	static final String INTENT_PRECHECK_APP = "preCheckApp";
	static final String INTENT_CHECK_DB_UPDATE = "checkDbUpdate";
	static final String INTENT_SCAN_WEBSITE = "scanWebsite";

	/**
	 * Settings key for the file count of the last completed file walk. It seeds filesAvailable
	 * before the walk has counted, or gives -1 when none was stored.
	 */
	private static final String CFG_LAST_FILE_COUNT = "lastFileCount";

	/**
	 * Message.what codes that IncomingHandler accepts from bound clients; msg.replyTo names the
	 * client's listener Messenger. Outgoing events use EventListener.Event ordinals as what
	 * instead.
	 */
	static final int MSG_REGISTER_LISTENER = 0x147;
	static final int MSG_DEREGISTER_LISTENER = 0x148;
	static final int MSG_CANCEL_SCAN = 0x149;
	static final int MSG_UPDATE_LISTENER = 0x14a;
	static final int MSG_PAUSE_SCAN = 0x14b;
	static final int MSG_RESUME_SCAN = 0x14c;


	/**
	 * Messengers that receive broadcast events. Vector synchronizes each add, remove and toArray
	 * call made from the handler and worker threads.
	 */
	private static Vector<Messenger> listeners = new Vector<Messenger>();
	/**
	 * Set in onCreate. Every field is static, so the handler, the worker threads and later
	 * instances of the service all see the same values.
	 */
	private static AntivirusEngine engine = null;
	private static RemoteEventListener remoteListener = null;

	/**
	 * Non-null once a full scan has started in this process. A null value alongside an in-progress
	 * status tells onStartCommand that the status is stale, left by an earlier process.
	 */
	private static Thread scanThread = null;
	/**
	 * Binder handed to clients in onBind; their messages are processed by IncomingHandler.
	 */
	private static Messenger messenger = new Messenger(new IncomingHandler());
	/**
	 * Set by MSG_CANCEL_SCAN and polled by the app loop and the file walk. ScanThread resets it
	 * after reporting the cancellation.
	 */
	private static boolean cancelScan = false;
	private static boolean isScheduledScan = false;
	/**
	 * True while a delayed stop is pending, so repeated unload calls schedule only one timer.
	 */
	private static boolean stopping = false;
	/**
	 * Monitor that pause() waits on and resume() notifies.
	 */
	private static Object pauseScanLockObject = new Object();
	/**
	 * Per-item delay bounds in milliseconds. They are loaded at scan start, can be replaced by a
	 * per-scan configuration, and are used only when minimumScanTime is not positive.
	 */
	private static int appScanLowerDelay = 0;
	private static int appScanUpperDelay = 0;
	private static int fileScanLowerDelay = 0;
	private static int fileScanUpperDelay = 0;
	/**
	 * Target total scan duration in milliseconds. When positive, delayIfNecessary stretches the
	 * scan toward it instead of using random delays.
	 */
	private static int minimumScanTime = 0;
	private static Random random = new Random();
	/**
	 * File inspector shared by the deep app scan and the file walk. If fetching it fails the field
	 * keeps its earlier value, and while it is null the file phase is skipped.
	 */
	private static FileInspector globalFileInspector = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.log(TAG, "onCreate");

		// The engine and its remote listener are fetched before any intent is handled, and the
		// rest of the class relies on engine being set.
		engine = AntivirusEngine.getInstance(this);
		remoteListener = engine.getRemoteListener();

		startService(new Intent(this, MonitorService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debug.log(TAG, "onStartCommand");

		// A null intent arrives when the system restarts this sticky service after its process was
		// killed; nothing is run then.
		if (intent == null) {
			Debug.log("Null intent returning START_NOT_STICKY");
		} else {
			// onStartListener is called for every non-null intent, before the action is known.
			if (remoteListener != null)
				remoteListener.onStartListener();

			if (intent.hasExtra(INTENT_SCAN_ALL) || intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN)) {

				// Serializes the check-and-start of a full scan on this service instance.
				synchronized (this) {

					if (engine.scanStatus.scanInProgress() && scanThread == null) {
						// status says a scan is running but no scan thread exists, reset it
						engine.scanStatus = new ScanStatus();
						cancelScan = false;
					}

					// A fresh ScanStatus is saved before the thread starts, so the persisted
					// status stops showing the previous scan's results.
					if (!engine.scanStatus.scanInProgress()) {

						engine.scanStatus = new ScanStatus();
						engine.saveScanStatus();

						isScheduledScan = intent.hasExtra(INTENT_RUN_SCHEDULED_SCAN);

						if (isScheduledScan)
							Debug.log("Running scheduled scan");
						else
							Debug.log("Starting scan");

						AntivirusEngine.ConfigurationSet configuration = null;
						// Configuration precedence is an explicit INTENT_CONFIG extra, then for
						// scheduled scans the stored scheduledScanConfig setting, else null, which
						// means engine settings alone. A failed cast leaves null and the scan
						// still runs.
						try {
							if (intent.hasExtra(INTENT_CONFIG))
								configuration = (AntivirusEngine.ConfigurationSet) intent.getSerializableExtra(INTENT_CONFIG);
							else if (isScheduledScan)
								configuration = (AntivirusEngine.ConfigurationSet) engine.settings.get("scheduledScanConfig",
										null);
						} catch (Exception ex) {
							Debug.log("Could not read passed in configuration set", ex);
						}

						// ScanThread later moves the phase on to APPS, then FILES, then NONE.
						engine.scanStatus.inProgress = ScanStatus.Scanning.PREPARING;
						scanThread = new ScanThread(configuration);
						scanThread.start();
						
						return START_STICKY;
					} else {
						// A repeated full-scan request while a scan runs starts nothing new; it
						// only resumes the scan if it is paused.
						if (engine.scanPaused())
							resume();
					}
				}
			} else if (intent.hasExtra(INTENT_SCAN_FILE)) {
				// Each single-item request gets its own new thread, so several can run at once and
				// alongside a full scan.
				SingleFileScanner thread = new SingleFileScanner(new File(intent.getStringExtra(INTENT_SCAN_FILE)));
				thread.start();
				return START_STICKY;
			} else if (intent.hasExtra(INTENT_SCAN_APP)) {
				SingleAppScanner thread = new SingleAppScanner(intent.getStringExtra(INTENT_SCAN_APP));
				thread.start();
				return START_STICKY;
			} else if (intent.hasExtra(INTENT_PRECHECK_APP)) {
				SingleAppPreCheck thread = new SingleAppPreCheck(
						(ApplicationDescriptor) intent.getSerializableExtra(INTENT_PRECHECK_APP));
				thread.start();
				return START_STICKY;
			} else if (intent.hasExtra(INTENT_SCAN_WEBSITE)) {
				SingleWebsiteScanner thread = new SingleWebsiteScanner(intent.getStringExtra(INTENT_SCAN_WEBSITE));
				thread.start();
				return START_STICKY;
			} else if (intent.hasExtra(INTENT_CHECK_DB_UPDATE)) {
				Debug.log("Checking for database updates");
				// The check runs on its own thread and START_STICKY is returned at once; its
				// callbacks unload the service later.
				checkForDatabaseUpdates();
				return START_STICKY;
			}else if (intent.hasExtra(INTENT_SCAN_WEBSITE)) {
				String url = intent.getStringExtra(INTENT_SCAN_WEBSITE);
				Debug.log("Scanning url " + url);
				return START_STICKY;
			}

			// No recognized extra: the system will not recreate the service for this request if it
			// is killed.
			Debug.log("Returning START_NOT_STICKY");
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Debug.log(TAG, "onBind");
		// Clients bind to get this Messenger and send MSG_* codes; events come back to their
		// replyTo Messengers.
		return messenger.getBinder();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Debug.log(TAG, "onTaskRemoved");
		// Called when the app's task is removed, for example swiped away from recents.
		prepareForShutdown();
	}

	@Override
	public void onDestroy() {
		Debug.log(TAG, "onDestroy");
		super.onDestroy();
		prepareForShutdown();
	}

	/**
	 * Shuts the engine down. If the persisted status still says a scan is running, it stamps an
	 * end time and NONE so the next start does not see an unfinished scan.
	 */
	private void prepareForShutdown(){

		engine.onDestroy();

		if (engine.scanStatus.scanInProgress()) {
			Debug.log(TAG, "onDestroy - Scan in progress bug");

			/* Scan in progress bug */
			engine.scanStatus.endTime = new Date();
			engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;
			engine.saveScanStatus();
		}

	}

	/**
	 * Leaves foreground state and stops the service. With a remote listener attached, it calls
	 * onStopListener and defers stopSelf by 10000 ms on a Timer thread, and stopping blocks
	 * further scheduling until the timer fires. Synchronized on the instance because worker
	 * threads call it.
	 */
	private synchronized void unload(){
		Debug.log(TAG, "unload");


		stopForeground(true);

		if (!stopping) {

			/* With a remote listener attached, stop the service after a delay */
			if (remoteListener != null) {
				Debug.log("ScanService scheduling unload in 10000ms");
				stopping = true;
				remoteListener.onStopListener();
				// The timer cancels itself after its single run, so its thread ends.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						ScanService.this.stopSelf();
						stopping = false;
						timer.cancel();
					}
				}, 10000);
			} else {
				stopSelf();
			}
		}

	}

	/**
	 * Runs ThreatDatabase.checkForUpdates on a new thread. The callbacks report the outcome to
	 * listeners and unload the service unless a full scan is running.
	 */
	private void checkForDatabaseUpdates(){

		Thread updateThread = new Thread(){

			@Override
			public void run(){
				ThreatDatabase.checkForUpdates(ScanService.this,
						"http://updates.example/mobile/AntivirusEngine/db/databaseDescriptor", new ThreatDatabase.UpdateListener() {

					@Override
					public void onUpdateAvailable(ThreatDatabaseDetails details) {
						Debug.log("Database update " + details.version + " was found");
						// With AUTO_UPDATE_DB on, the update is installed and DatabaseUpdated is
						// sent. If installing throws, listeners get DatabaseUpdateAvailable
						// instead, the same as when auto-update is off.
						if (engine.isEnabled(AntivirusEngine.Configuration.AUTO_UPDATE_DB))
						{
							try {
								ThreatDatabase.installUpdate(ScanService.this);
								notifyListeners(EventListener.Event.DatabaseUpdated, details);
							} catch (Exception ignore) {
								notifyListeners(EventListener.Event.DatabaseUpdateAvailable, details);
							}
						}
						else
							notifyListeners(EventListener.Event.DatabaseUpdateAvailable, details);

						// A running full scan calls unload itself when it finishes, so the service
						// is unloaded here only when idle.
						if (!engine.scanStatus.scanInProgress())
							unload();

					}

					@Override
					public void onNoUpdateAvailable() {
						Debug.log("No database updates available at this time");
						notifyListeners(EventListener.Event.NoDatabaseUpdateAvailable);
						if (!engine.scanStatus.scanInProgress())
							unload();
					}

				});
			}
		};
		updateThread.start();
	}

	/**
	 * Handles MSG_* requests from bound clients. Pausing only sets a flag, and the scan thread
	 * blocks itself at its next item.
	 */
	private static class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// No break: registering falls through to MSG_UPDATE_LISTENER, so the new listener
				// at once gets Connected and the current scan state.
				case MSG_REGISTER_LISTENER:
					listeners.add(msg.replyTo);
				// Replays only to msg.replyTo. During APPS or FILES it sends ScanStarted plus that
				// phase; during PREPARING or NONE, Connected alone.
				case MSG_UPDATE_LISTENER:
					notifyListeners(msg.replyTo, EventListener.Event.Connected);
					if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS) {
						notifyListeners(msg.replyTo, EventListener.Event.ScanStarted);
						notifyListeners(msg.replyTo, EventListener.Event.ScanningApps);
					} else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES) {
						notifyListeners(msg.replyTo, EventListener.Event.ScanStarted);
						notifyListeners(msg.replyTo, EventListener.Event.ScanningFiles);
					}
					break;
				case MSG_PAUSE_SCAN:
					// A pause request is ignored when no scan is running.
					if (engine.scanStatus.scanInProgress())
						engine.scanStatus.paused = true;
					break;
				case MSG_RESUME_SCAN:
					resume();
					break;
				case MSG_DEREGISTER_LISTENER:
					listeners.remove(msg.replyTo);
					break;
				case MSG_CANCEL_SCAN:
					if (engine.scanStatus.scanInProgress()) {
						// Resumes first so a thread blocked in pause() wakes up; the loops then
						// stop at their next cancelScan check.
						resume();
						cancelScan = true;
					}

					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * These overloads default the target to null, meaning all registered listeners plus the remote
	 * listener, and the data to null, meaning no bundle.
	 */
	private static void notifyListeners(EventListener.Event event) {
		notifyListeners(null, event, null);
	}

	private static void notifyListeners(EventListener.Event event, Serializable data) {
		notifyListeners(null, event, data);
	}

	private static void notifyListeners(Messenger listener, EventListener.Event event) {
		notifyListeners(listener, event, null);
	}

	/**
	 * With a target Messenger the event goes to that client alone. With null it is sent to a
	 * snapshot array of listeners, so registrations made during the loop do not disturb it. A send
	 * that throws, as for a client whose process has died, is logged and the Messenger stays
	 * registered.
	 */
	private static void notifyListeners(Messenger listener, EventListener.Event event, Serializable data) {

		// A Message is built only when some client will receive it; the remote listener below is
		// called either way.
		if (listener != null || listeners.size() > 0) {
			Message msg = Message.obtain();
			// Clients decode what as the EventListener.Event ordinal, so reordering that enum
			// changes what they receive.
			msg.what = event.ordinal();

			if (data != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				msg.setData(bundle);
			}

			if (listener != null) {
				try {
					listener.send(msg);
				} catch (Exception ex) {
					Log.w("WARNING", ex);
				}
			} else {
				for (Messenger l : listeners.toArray(new Messenger[0])) {

					try {
						l.send(msg);
					} catch (Exception ex) {
						Log.w("WARNING", ex);
					}
				}
			}

		}

		/* A replay to one newly registered listener is not for the remote listener */
		if (remoteListener != null && listener == null) {
			remoteListener.onEvent(event, data);
		}

	}

	/**
	 * Runs on the scan thread. It reports ScanPaused and waits on the lock until resume() clears
	 * paused, re-checking in a loop so spurious wakeups and interrupts do not end the wait. It
	 * then reports ScanResumed.
	 */
	private static void pause() {
		notifyListeners(EventListener.Event.ScanPaused);

		synchronized (pauseScanLockObject) {

			while (engine.scanStatus.paused) {
				try {
					pauseScanLockObject.wait();
				} catch (Exception ignore) {
				}
			}
		}

		notifyListeners(EventListener.Event.ScanResumed);


	}

	/**
	 * Clears paused before notifying under the lock, so a woken waiter sees false and leaves its
	 * loop. It does nothing while the engine reports no pause.
	 */
	private static void resume() {
		if (engine.scanPaused()) {

			engine.scanStatus.paused = false;
			synchronized (pauseScanLockObject) {
				pauseScanLockObject.notifyAll();
			}
		}
	}

	/**
	 * Checks an ApplicationDescriptor with the database's application inspector and counts
	 * appsPreChecked, plus threatsAvoided on a hit. It then reports PreCheckAppSafe or
	 * PreCheckAppThreat. A null descriptor produces no event at all.
	 */
	private class SingleAppPreCheck extends Thread {

		private ApplicationDescriptor descriptor = null;

		public SingleAppPreCheck(ApplicationDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		public void run() {

			if (descriptor != null) {
				Debug.log(TAG, "singleAppPreCheck - " + descriptor);

				try {
					notifyListeners(EventListener.Event.PreCheckApp, descriptor);

					engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.PreCheck, Analytics.Action.Scanned)
							.setLabel(Analytics.Label.Apps.PreCheckScan).build());

					AndroidApplicationInspector inspector = ThreatDatabase.getCurrent(ScanService.this)
							.getApplicationInspector();

					Threat threat = null;

					// Any non-empty result marks a threat; the individual findings are not kept.
					if (inspector.inspect(descriptor).size() > 0) {
						threat = new Threat(descriptor);
					}

					engine.deviceAnalytics.appsPreChecked++;
					if (threat != null) {
						engine.deviceAnalytics.threatsAvoided++;
					}
					engine.saveDeviceAnalytics();

					if (threat == null) {
						notifyListeners(EventListener.Event.PreCheckAppSafe, descriptor);
					} else {
						// Warn the user
						engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Avoided)
								.setLabel(Analytics.Label.Apps.PreCheckScan).setValue(1).build());

						notifyListeners(EventListener.Event.PreCheckAppThreat, threat);

						// Only a threat outcome unloads the service; a safe result or an error
						// leaves it running. The other single-item scanners follow the same rule.
						if (!engine.scanStatus.scanInProgress())
							unload();
					}

				} catch (Exception e) {
					// Any failure, including a missing database, reports PreCheckAppError with the
					// exception as data.
					Debug.log("Problem with pre check", e);
					notifyListeners(EventListener.Event.PreCheckAppError, e);
				}

			}
		}
	}

	/**
	 * Does nothing unless SAFE_BROWSING is on and the url is non-empty. It counts
	 * websitesMonitored and threatsCaught and reports WebsiteSafe or WebsiteThreat. Unlike app and
	 * file threats, website threats are not added to scanStatus.threatsFound.
	 */
	private class SingleWebsiteScanner extends Thread{

		private String url = null;

		public SingleWebsiteScanner(String url){
			this.url = url;
		}

		public void run(){
			if (engine.isEnabled(AntivirusEngine.Configuration.SAFE_BROWSING)) {

				if (url != null && !url.isEmpty()) {
					Debug.log(TAG, "urlScan - " + url);

					try {

						notifyListeners(EventListener.Event.ScanningWebsite, url);

						engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Scanned)
								.setLabel(Analytics.Label.Websites.RealTimeScan).build());

						WebsiteInspector inspector = ThreatDatabase.getCurrent(ScanService.this).getWebsiteInspector();

						Threat threat = null;

						if (inspector.shallowInspect(new InspectableWebsite(url), true).size() > 0) {
							threat = new Threat(url, Threat.Type.Website);
						}


						engine.deviceAnalytics.websitesMonitored++;
						if (threat != null) {
							engine.deviceAnalytics.threatsCaught++;
						}
						engine.saveDeviceAnalytics();

						if (threat == null) {
							Debug.log("Website is safe: " + url);

							notifyListeners(EventListener.Event.WebsiteSafe, url);
						} else {
							Debug.log("Malicious website detected: " + url);
							// Warn the user
							engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
									.setLabel(Analytics.Label.Websites.RealTimeScan).setValue(1).build());

							notifyListeners(EventListener.Event.WebsiteThreat, threat);

							if (!engine.scanStatus.scanInProgress())
								unload();
						}

					} catch (Exception e) {
						Debug.log("Problem scanning url " + url, e);
						notifyListeners(EventListener.Event.ScanningWebsiteError, e);
					}
				}

			}
		}

	}


	/**
	 * Scans one installed package. getApplicationInfo throws for an unknown package, which ends in
	 * ScanningNewAppError.
	 */
	private class SingleAppScanner extends Thread {

		private String packageName = null;

		public SingleAppScanner(String packageName) {
			this.packageName = packageName;
		}

		public void run() {

			if (packageName != null) {
				Debug.log(TAG, "singleAppScan - " + packageName);

				try {
					notifyListeners(EventListener.Event.ScanningNewApp, packageName);

					engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Scanned)
							.setLabel(Analytics.Label.Apps.RealTimeScan).build());

					PackageManager pm = ScanService.this.getPackageManager();
					ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

					AndroidApplicationInspector inspector = ThreatDatabase.getCurrent(ScanService.this)
							.getApplicationInspector();

					Threat threat = null;

					// The archive at publicSourceDir is deep-scanned only when the application
					// inspector finds nothing and DEEP_SCAN_APPS is on.
					if (inspector.inspect(info).size() > 0) {
						threat = new Threat(info);
					} else if (engine.isEnabled(AntivirusEngine.Configuration.DEEP_SCAN_APPS)) {

						// A failing deep scan is logged and the app is treated as clean, not
						// reported as an error.
						try {

							FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();

						/* Deep scan single app */
							if (fileInspector.inspectJar(new InspectableFile(new File(info.publicSourceDir)), true).size() > 0)
								threat = new Threat(info);

						} catch (Exception e) {
							Debug.log("Problem getting file inspector", e);
						}
					}

					if (threat != null) {
						// Outside a full scan, the threat is appended once (by contains) to the
						// last scan's saved threat list. During a full scan the list is left to
						// ScanThread.
						if (!engine.scanStatus.scanInProgress() && !engine.scanStatus.threatsFound.contains(threat)) {
							engine.scanStatus.threatsFound.add(threat);
							engine.saveScanStatus();
						}
					}

					engine.deviceAnalytics.appsScanned++;
					if (threat != null) {
						engine.deviceAnalytics.threatsCaught++;
					}
					engine.saveDeviceAnalytics();

					if (threat == null) {
						notifyListeners(EventListener.Event.NewAppSafe, packageName);
					} else {
						// Warn the user
						engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
								.setLabel(Analytics.Label.Apps.RealTimeScan).setValue(1).build());

						notifyListeners(EventListener.Event.NewAppThreat, threat);

						if (!engine.scanStatus.scanInProgress())
							unload();
					}

				} catch (Exception e) {
					Debug.log("Problem getting file inspector", e);
					notifyListeners(EventListener.Event.ScanningNewAppError, e);
				}

			}

		}
	}

	/**
	 * Deep-inspects one file. It sets the inspector's zip option from SCAN_ZIP_FILES before each
	 * inspection and counts filesScanned, plus threatsCaught on a hit.
	 */
	private class SingleFileScanner extends Thread {
		private File file = null;

		public SingleFileScanner(File file) {
			this.file = file;
		}

		public void run() {

			// Missing and zero-length files are skipped without any event.
			if (file != null && file.exists() && file.length() != 0){

				Debug.log(TAG, "singleFileScan - " + file.getName());

				try {
					notifyListeners(EventListener.Event.ScanningNewFile, file);

					FileInspector fileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();	
					fileInspector.inspectZipFiles(engine.isEnabled(AntivirusEngine.Configuration.SCAN_ZIP_FILES));

					/* Deep scan single file */
					Threat threat = null;
					if (fileInspector.deepInspect(new InspectableFile(file), true).size() > 0)
						threat = new Threat(file);
					

					if (threat != null) {
						if (!engine.scanStatus.scanInProgress() && !engine.scanStatus.threatsFound.contains(threat)) {
							engine.scanStatus.threatsFound.add(threat);
							engine.saveScanStatus();
						}
					}

					engine.deviceAnalytics.filesScanned++;
					if (threat != null) {
						engine.deviceAnalytics.threatsCaught++;
					}
					engine.saveDeviceAnalytics();

					if (threat == null) {
						Debug.log("File is safe: " + file);

						notifyListeners(EventListener.Event.NewFileSafe, file);
					} else {

						engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
								.setLabel(Analytics.Label.Files.RealTimeScan).setValue(1).build());
						notifyListeners(EventListener.Event.NewFileThreat, threat);

						if (!engine.scanStatus.scanInProgress())
							unload();
					}

				} catch (Exception e) {
					Debug.log("Problem getting file inspector", e);
					notifyListeners(EventListener.Event.ScanningNewFileError, e);
				}

			}

		}
	}

	/**
	 * The full scan holds a partial wake lock and prepares scanStatus. It scans each installed
	 * app, then walks external storage if file scanning stays enabled. At the end it saves the
	 * status, reports ScanComplete or ScanCanceled, sends analytics, adds its totals to device
	 * analytics and unloads the service.
	 */
	private class ScanThread extends Thread {

		private AntivirusEngine.ConfigurationSet configuration = null;

		public ScanThread(AntivirusEngine.ConfigurationSet configuration) {
			this.configuration = configuration;
		}

		public void run() {

			Debug.log(TAG, "scanStarted");

			// A partial wake lock keeps the CPU running with the screen off; it is released near
			// the end of run.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_MSG);
			wakeLock.acquire();

			notifyListeners(EventListener.Event.ScanPreparing);

			// Reset first, so a missing or non-Integer MINIMUN_SCAN_TIME means no minimum.
			// Unboxing null or a wrong-type cast throws and is ignored.
			minimumScanTime = 0;
			try {
				minimumScanTime = (Integer) engine.getConfiguration(AntivirusEngine.Configuration.MINIMUN_SCAN_TIME);
			} catch (Exception ignore) {

			}

			appScanLowerDelay = engine.getLowerDelay(AntivirusEngine.Delay.APP_SCAN_DELAY);
			appScanUpperDelay = engine.getUpperDelay(AntivirusEngine.Delay.APP_SCAN_DELAY);
			fileScanLowerDelay = engine.getLowerDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY);
			fileScanUpperDelay = engine.getUpperDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY);

			// threatsFound is cleared in place, so threats that single-item scans added since the
			// last full scan are dropped as well.
			engine.scanStatus.paused = false;
			engine.scanStatus.filesScanned = 0;
			engine.scanStatus.applicationsScanned = 0;
			engine.scanStatus.threatsFound.clear();
			engine.scanStatus.type = isScheduledScan ? ScanStatus.Type.SCHEDULED : ScanStatus.Type.REGULAR;

			// App scanning is always on. The other switches come from engine settings, then the
			// storage permission check, then any per-scan overrides, and the later step wins.
			engine.scanStatus.appScanEnabled = true;
			engine.scanStatus.fileScanEnabled = engine.isEnabled(AntivirusEngine.Configuration.SCAN_FILES);
			engine.scanStatus.deepScanEnabled = engine.isEnabled(AntivirusEngine.Configuration.DEEP_SCAN_APPS);
			engine.scanStatus.zipFileScanEnabled = engine.isEnabled(AntivirusEngine.Configuration.SCAN_ZIP_FILES);
			
			engine.scanStatus.startTime = new Date();
			engine.scanStatus.endTime = null;

			// Above API 22, where storage access is a runtime permission, file scanning also needs
			// READ_EXTERNAL_STORAGE granted.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
				/* File scanning also requires the storage permission */
				engine.scanStatus.fileScanEnabled = engine.isEnabled(AntivirusEngine.Configuration.SCAN_FILES) && Permissions.hasPermission(ScanService.this, Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			checkConfigurationOverride(configuration);

			PackageManager pkManager = getPackageManager();
			// The app total and the iterator both come from this snapshot, so apps installed
			// during the scan are not included.
			List<ApplicationInfo> applicationList = pkManager.getInstalledApplications(0);

			engine.scanStatus.applicationsAvailable = applicationList.size();

			// Until the walk finishes, filesAvailable is the last stored count, or -1; the real
			// count replaces it afterwards.
			if (engine.scanStatus.fileScanEnabled)
				engine.scanStatus.filesAvailable = engine.settings.getLong(CFG_LAST_FILE_COUNT, -1);

			/* Save the status of the scan */
			engine.saveScanStatus();

			engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Started)
					.setLabel(isScheduledScan ? Analytics.Label.Scheduled : Analytics.Label.Manual).build());

			Iterator<ApplicationInfo> iterator = applicationList.iterator();

			// If this throws, deep app scans fail per app and are logged, and the file phase is
			// skipped while the field is null.
			try {
				globalFileInspector = ThreatDatabase.getCurrent(ScanService.this).getFileInspector();
				globalFileInspector.inspectZipFiles(engine.scanStatus.zipFileScanEnabled);			
			} catch (Exception e) {
				Debug.log("Problem getting file inspector", e);
			}

			// The phase is set to APPS before ScanStarted, which matches what MSG_UPDATE_LISTENER
			// replays to newly registered clients.
			engine.scanStatus.inProgress = ScanStatus.Scanning.APPS;
			notifyListeners(EventListener.Event.ScanStarted);

			/* Move to foreground service if possible */
			if (remoteListener != null){
				RemoteEventListener.SystemNotification notification = remoteListener.getSystemNotification();
				if (notification != null){
					Debug.log(TAG, "Scan service moving to foreground task");
					startForeground(notification.notificationId, notification.notification);
				}else {
					Debug.log(TAG, "Scan service could not move to foreground task, no SystemNotification object");
				}
			}

			// If the application inspector cannot be obtained, the whole app phase is skipped with
			// applicationsScanned at 0, and the file phase still runs.
			try {

				notifyListeners(EventListener.Event.ScanningApps);

				AndroidApplicationInspector inspector =  ThreatDatabase.getCurrent(ScanService.this).getApplicationInspector();

				// Scan all applications installed on the device
				while (iterator.hasNext() && !cancelScan) {

					try {
						/*
						 * Check if the engine is paused, note if the thread is waiting the main handler thread is still running
						 * and listening for other options		
						 * */
						if(engine.scanPaused())
							pause();

						// Pause and pacing come before the next app is taken, so a cancel that
						// wakes a paused thread still lets that one app be scanned.
						delayIfNecessary();

						ApplicationInfo applicationInfo = iterator.next();

						// A hit from the application inspector skips the deep scan. Otherwise,
						// with deep scanning on, the package archive is inspected as a jar.
						if (inspector.inspect(applicationInfo).size() > 0) {
							engine.scanStatus.threatsFound.add(new Threat(applicationInfo));
						} else if(engine.scanStatus.deepScanEnabled) {

							if (globalFileInspector.inspectJar(new InspectableFile( new File(applicationInfo.publicSourceDir)), true).size() > 0) {
								engine.scanStatus.threatsFound.add(new Threat(applicationInfo));
							}
						}


					} catch (Exception e) {
						/* Catch this exception to allow the scanning to proceed */
						Debug.log("Problem scanning app", e);
					} finally {
						// Counted in finally, so an app whose inspection threw still advances
						// applicationsScanned and sends a progress update.
						engine.scanStatus.applicationsScanned++;
						notifyListeners(EventListener.Event.ScanUpdate);
					}

				}
			} catch (Exception e) {
				Debug.log("Problem getting application inspector", e);
			}

			// The file phase needs both the setting and a file inspector, and a cancel during the
			// app phase skips it.
			if (engine.scanStatus.fileScanEnabled && globalFileInspector != null) {

				// Scan files
				if(!cancelScan){

					engine.scanStatus.inProgress = ScanStatus.Scanning.FILES;

					engine.saveScanStatus();

					notifyListeners(EventListener.Event.ScanningFiles);

					try {

						// scanFileTree scans and counts in one pass; when the scan is canceled,
						// its return covers only the files reached.
						long fileCount = scanFileTree(Environment.getExternalStorageDirectory());

						engine.scanStatus.filesAvailable = fileCount;

						// Only a complete walk is stored as the count for the next scan's estimate
						// and marked accurate.
						if (!cancelScan) {
							engine.scanStatus.fileCountAccurate = true;
							engine.settings.putLong(CFG_LAST_FILE_COUNT, fileCount);
							notifyListeners(EventListener.Event.ScanUpdate);
						}

					} catch (Exception e) {
						Debug.log("Problem getting file inspector", e);
					}
				}

			}

			// The final status records cancellation, the end time and NONE, and it is saved before
			// the events below are sent.
			engine.scanStatus.canceled = cancelScan;
			engine.scanStatus.endTime = new Date();
			engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;

			/* Save the scan status */
			engine.saveScanStatus();

			if (cancelScan) {
				notifyListeners(EventListener.Event.ScanCanceled);

				// Reset here so the next scan starts uncanceled.
				cancelScan = false;

				engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Cancelled)
						.setLabel(isScheduledScan ? Analytics.Label.Scheduled : Analytics.Label.Manual).build());

			} else {
				notifyListeners(EventListener.Event.ScanComplete);
			}

			// Scheduled and manual scans send the same analytics with different labels: the app
			// count as value, then the count of Application and File threats per type. Other
			// threat types are not sent.
			if (isScheduledScan) {

				engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Scanned)
						.setLabel(Analytics.Label.Apps.ScheduledScan).setValue(engine.scanStatus.applicationsScanned).build());

				if (engine.scanStatus.threatsFound.size() > 0) {

					Map<Threat.Type, List<Threat>> threatsByType = engine.scanStatus.getThreatsByType();

					for (Threat.Type type : threatsByType.keySet()) {
						switch (type) {
							case Application: {
								engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
										.setLabel(Analytics.Label.Apps.ScheduledScan).setValue(threatsByType.get(type).size()).build());
								break;
							}
							case File: {
								engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
										.setLabel(Analytics.Label.Files.ScheduledScan).setValue(threatsByType.get(type).size()).build());
								break;
							}
						}
					}

				}

			} else {
				engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Scans, Analytics.Action.Scanned)
						.setLabel(Analytics.Label.Apps.ManualScan).setValue(engine.scanStatus.applicationsScanned).build());

				if (engine.scanStatus.threatsFound.size() > 0) {

					Map<Threat.Type, List<Threat>> threatsByType = engine.scanStatus.getThreatsByType();

					for (Threat.Type type : threatsByType.keySet()) {
						switch (type) {
							case Application: {
								engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
										.setLabel(Analytics.Label.Apps.ManualScan).setValue(threatsByType.get(type).size()).build());
								break;
							}
							case File: {
								engine.tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Detected)
										.setLabel(Analytics.Label.Files.ManualScan).setValue(threatsByType.get(type).size()).build());
								break;
							}
						}
					}

				}

			}

			// Adds this scan's totals to the lifetime device counters; threatsCaught grows by
			// every threat found, whether app or file.
			engine.deviceAnalytics.appsScanned += engine.scanStatus.applicationsScanned;
			engine.deviceAnalytics.filesScanned += engine.scanStatus.filesScanned;
			engine.deviceAnalytics.threatsCaught += engine.scanStatus.threatsFound.size();
			engine.deviceAnalytics.numberOfScans++;
			engine.saveDeviceAnalytics();

			// The wake lock is released before unload stops the service.
			wakeLock.release();

			/* Stop the service after the scan */
			unload();

		}
	}

	/**
	 * Applies per-scan settings over the values ScanThread has just loaded, so it must run after
	 * them. Each value is cast to the type its key expects; a bad value skips only that setting,
	 * and unlisted keys are ignored.
	 */
	private static void checkConfigurationOverride(AntivirusEngine.ConfigurationSet configuration) {

		if (configuration != null) {

			/*
			 * Settings passed with the scan override the current settings for this scan
			 */

			for (AntivirusEngine.ConfigurationSetting setting : configuration.settings) {

				try {

					switch (setting.key) {
						case SCAN_FILES: {
							engine.scanStatus.fileScanEnabled = (Boolean) setting.value;
							break;
						}
						case DEEP_SCAN_APPS: {
							engine.scanStatus.deepScanEnabled = (Boolean) setting.value;
							break;
						}
						case SCAN_ZIP_FILES: {
							engine.scanStatus.zipFileScanEnabled = (Boolean) setting.value;
							break;
						}
						case APP_SCAN_LOWER_DELAY: {
							appScanLowerDelay = (Integer) setting.value;
							break;
						}
						case APP_SCAN_UPPER_DELAY: {
							appScanUpperDelay = (Integer) setting.value;
							break;
						}
						case FILE_SCAN_LOWER_DELAY: {
							fileScanLowerDelay = (Integer) setting.value;
							break;
						}
						case FILE_SCAN_UPPER_DELAY: {
							fileScanUpperDelay = (Integer) setting.value;
							break;
						}
						case MINIMUN_SCAN_TIME:{
							minimumScanTime = (Integer) setting.value;
							break;
						}

					}

				} catch (Exception e) {
					Debug.log("Could not read configuration setting", e);
					/* Could not apply configuration */
				}

			}

		}
	}

	/**
	 * Sleeps on the scan thread before each item to pace the scan. With a positive minimumScanTime
	 * it spreads the remaining items over the time left; otherwise it sleeps a random time within
	 * the configured bounds.
	 */
	private static void delayIfNecessary() {

		long delayTime = 0;


		if (minimumScanTime > 0) {

			// When files are scanned, the minimum is split evenly between the two phases: 60000 ms
			// gives each 30000 ms.
			long totalScanMinTime = minimumScanTime;
			long sectionScanTime = totalScanMinTime;

			if (engine.scanStatus.fileScanEnabled)
				sectionScanTime = totalScanMinTime / 2;


			// Pacing starts only after 10% of apps are scanned, which also keeps the divisor below
			// above zero. Example: 100 apps, 20 scanned in 4000 ms of a 30000 ms section; timeLeft
			// is 26000 and the average 200, so the 80 left need 16000, and each waits 26000/80 -
			// 200 = 125 ms.
			if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS
					&& ((float)engine.scanStatus.applicationsScanned / engine.scanStatus.applicationsAvailable) >= 0.1) {

				long appsLeft = engine.scanStatus.applicationsAvailable - engine.scanStatus.applicationsScanned;

				long timeUsed = (System.currentTimeMillis() - engine.scanStatus.startTime.getTime());

				long timeLeft = sectionScanTime - timeUsed;
				if (timeLeft > 0) {

					long avgAnalysisTimePerApp = timeUsed / engine.scanStatus.applicationsScanned;
					long remainingTimeNeeded = avgAnalysisTimePerApp * appsLeft;

					if (remainingTimeNeeded < timeLeft) {

						delayTime = timeLeft / appsLeft - avgAnalysisTimePerApp;
					}
				}

			} else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES
					&& engine.scanStatus.getCurrentScanPercent() >= .10) {

				// File time is measured from the end of the app section's budget, not from when
				// files started. Example: section 30000 ms and 40000 ms since start give timeUsed
				// 10000 and timeLeft 20000; 500 scanned averages 20 ms, 500 left need 10000, so
				// each waits 20000/500 - 20 = 20 ms.
				long filesLeft = engine.scanStatus.filesAvailable - engine.scanStatus.filesScanned;

				long timeUsed = (System.currentTimeMillis() - engine.scanStatus.startTime.getTime()) - sectionScanTime;

				long timeLeft = sectionScanTime - timeUsed;

				if (timeLeft > 0) {

					long avgAnalysisTimePerFile = timeUsed / engine.scanStatus.filesScanned;
					long remainingTimeNeeded = avgAnalysisTimePerFile * filesLeft;

					if (filesLeft > 0 && remainingTimeNeeded < timeLeft) {
						delayTime = timeLeft / filesLeft - avgAnalysisTimePerFile;
					}
				}
			}

		} else {

			// The delay is lower + nextInt(upper), so lower 100 and upper 50 give 100 to 149 ms.
			// An upper bound of 0 or less means no delay, whatever the lower bound.
			if (engine.scanStatus.inProgress == ScanStatus.Scanning.APPS && appScanUpperDelay > 0) {

				delayTime = appScanLowerDelay + random.nextInt(appScanUpperDelay);
			} else if (engine.scanStatus.inProgress == ScanStatus.Scanning.FILES && fileScanUpperDelay > 0) {
				delayTime = fileScanLowerDelay + random.nextInt(fileScanUpperDelay);
			}
		}

		// An interrupted sleep just ends the delay early.
		if (delayTime > 0) {
			try {
				Thread.sleep(delayTime);
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Walks a directory depth first, inspecting each non-directory entry with globalFileInspector
	 * and returning how many it reached. A non-directory root, or a directory that cannot be
	 * listed or is empty, gives 0. Cancel and pause are checked per file.
	 */
	private static long scanFileTree(File root) throws Exception {

		long fileCount = 0;

		if (root.isDirectory()) {

			File[] list = root.listFiles();

			if (list == null || list.length == 0)
				return 0;

			for (File file : list) {

				if (file.isDirectory()) {

					fileCount += scanFileTree(file);
				} else {

					fileCount++;

					// On cancel, the current file is counted but not inspected. Enclosing levels
					// keep looping but stop at their next file entry.
					if (cancelScan) {
						return fileCount;
					}

					/* Check if the engine is paused */
					if(engine.scanPaused())
						pause();


					delayIfNecessary();

					try {
						// A file whose inspection throws is logged and still counted as scanned.
						if (globalFileInspector.deepInspect(new InspectableFile(file), true).size() > 0)
							engine.scanStatus.threatsFound.add(new Threat(file));
					} catch (Exception e) {
						/* Catch this exception to allow the scanning to proceed */
						Debug.log("Problem scanning file", e);
					}

					engine.scanStatus.filesScanned++;
					notifyListeners(EventListener.Event.ScanUpdate);
				}
			}

		}

		return fileCount;
	}

}
