package com.quatelin.antivirus.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.exceptions.ScanInProgressException;
import com.quatelin.antivirus.engine.listeners.EventListener.Event;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.antivirus.engine.receivers.PackageAddedReceiver;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.antivirus.engine.services.PreCheckService;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.syncadapters.scheduler.SyncAdapterScheduler;
import com.quatelin.mobile.syncadapters.scheduler.system.SchedulerSyncAdapter;
import com.quatelin.mobile.syncadapters.scheduler.system.SchedulerSyncProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import updateserver.UpdateServer;

/**
 * The engine's jobs, each started as its user starts it: through the engine's calls, the
 * manifest's receivers, the services Android would start, the sync framework and the
 * accessibility framework.
 */
@RunWith(RobolectricTestRunner.class)
public class AntivirusEngineTest {

	private static final String THREAT_APP = "com.quatelin.testthreat.app";
	private static final String MARKER = "QUATELIN-ANTIVIRUS-TEST-THREAT";
	private static final Uri HISTORY = Uri.parse("content://browser/bookmarks");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private AntivirusEngine engine;
	/**
	 * The engine may call the listener from threads other than the test's, so both collections are
	 * synchronized.
	 */
	private final List<Event> events = new Vector<Event>();
	private final Map<Event, Serializable> data = Collections.synchronizedMap(new HashMap<Event, Serializable>());

	@Before
	public void setUp() throws Exception {
		// the engine and the parts it drives keep process-wide state; each test is a new process
		setStatic(AntivirusEngine.class, "instance", null);
		setStatic(ThreatDatabase.class, "threatDatabase", null);
		setStatic(ThreatDatabase.class, "updateDatabase", null);
		setStatic(SyncAdapterScheduler.class, "schedulerSettings", null);
		setStatic(SyncAdapterScheduler.class, "taskList", null);
		setStatic(MonitorService.class, "fileMonitorRunning", false);
		setStatic(MonitorService.class, "safeBrowsingRunning", false);
		((Vector<?>) getStatic(ScanService.class, "listeners")).clear();
		// These counts are static too, and the pause test expects exactly one create and one
		// destroy.
		RecordingListener.events.clear();
		RecordingListener.created = 0;
		RecordingListener.destroyed = 0;

		app = RuntimeEnvironment.getApplication();
		engine = AntivirusEngine.getInstance(app);
		// A second occurrence of an event overwrites its data, while events keeps every occurrence
		// in order.
		engine.attachListener((event, d) -> {
			if (d != null)
				data.put(event, d);
			events.add(event);
		});
		// the app's screen connects the engine while it shows
		connect();
	}

	@After
	public void stopMonitor() throws Exception {
		FileObserver observer = (FileObserver) getStatic(MonitorService.class, "observer");
		// The observer is null in tests that never start the monitor.
		if (observer != null)
			observer.stopWatching();
	}

	@Test
	public void manualScanFindsThreateningAppsAndFiles() throws Exception {
		install(THREAT_APP);
		install("com.example.safe");
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		downloads.mkdirs();
		Files.write(new File(downloads, "invoice.pdf").toPath(), ("%PDF " + MARKER).getBytes());
		Files.write(new File(downloads, "notes.txt").toPath(), "nothing here".getBytes());
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

		engine.startScan();
		runNext(ScanService.class);
		await(Event.ScanComplete);

		assertTrue(events.contains(Event.ScanningFiles));
		assertEquals(1, engine.scanStatus.getThreatsByType(Threat.Type.Application).size());
		assertEquals(new Threat(new File(downloads, "invoice.pdf")),
				engine.scanStatus.getThreatsByType(Threat.Type.File).get(0));
		assertEquals(ScanStatus.Status.BAD, engine.scanStatus.getStatus());

		// a broken zip and more files than the last scan counted leave no file unscanned
		Files.write(new File(downloads, "partial.zip").toPath(), new byte[] { 'P', 'K', 3, 4, 0 });
		Files.write(new File(downloads, "photo.jpg").toPath(), new byte[10]);
		engine.settings.putLong("lastFileCount", 1);
		AntivirusEngine.ConfigurationSet set = new AntivirusEngine.ConfigurationSet();
		set.settings.add(new AntivirusEngine.ConfigurationSetting(Configuration.SCAN_ZIP_FILES, true));
		set.settings.add(new AntivirusEngine.ConfigurationSetting(Configuration.MINIMUN_SCAN_TIME, 2000));
		events.clear();
		engine.startScan(set);
		runNext(ScanService.class);
		await(Event.ScanComplete);
		// The four files are invoice.pdf, notes.txt, partial.zip and photo.jpg; the zip is counted
		// despite its broken body.
		assertEquals(4, engine.scanStatus.filesScanned);
		assertEquals(4, engine.scanStatus.filesAvailable);

		// with no apps to scan, the files make the whole total
		ScanStatus files = new ScanStatus();
		files.fileScanEnabled = true;
		files.inProgress = ScanStatus.Scanning.FILES;
		files.filesAvailable = 4;
		files.filesScanned = 2;
		// 2 scanned of 4 available gives 0.5.
		assertEquals(0.5f, files.getTotalScanPercent(), 0);
	}

	@Test
	public void pauseResumeAndCancelReachTheScanAndTheAppListenerGetsNoReplays() throws Exception {
		PackageManager pm = app.getPackageManager();
		ServiceInfo info = pm.getServiceInfo(new ComponentName(app, ScanService.class), PackageManager.GET_META_DATA);
		// The service builds its listener from this class name, so RecordingListener is public and
		// static.
		info.metaData.putString("com.quatelin.antivirus.engine.RemoteEventListener", RecordingListener.class.getName());
		shadowOf(pm).addOrUpdateService(info);
		// the app's own listener, made when setUp connected, gives way to the recording one
		org.robolectric.util.ReflectionHelpers.setField(engine, "remoteListener", null);
		for (int i = 0; i < 4; i++)
			install("com.example.app" + i);
		// A delay of 1000 per app, over four apps, keeps the scan going long enough to pause,
		// resume and cancel it.
		engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, 1000, 1);

		engine.startScan();
		ServiceController<ScanService> service = runNext(ScanService.class);
		await(Event.ScanningApps);
		// the screen comes back while the scan runs: the service replays the scan to it
		engine.disconnect();
		engine.connect();
		// Idling delivers the reconnection before the scan is paused.
		shadowOf(Looper.getMainLooper()).idle();
		engine.pauseScan();
		await(Event.ScanPaused);
		assertTrue(engine.scanPaused());
		engine.resumeScan();
		await(Event.ScanResumed);
		engine.cancelScan();
		await(Event.ScanCanceled);

		assertTrue(engine.scanStatus.canceled);
		// There is only one ScanStarted although the screen reconnected mid-scan, because the
		// replay goes to the engine, not the app listener.
		assertEquals(1, Collections.frequency(RecordingListener.events, Event.ScanStarted));
		assertTrue(RecordingListener.events.contains(Event.ScanCanceled));
		service.destroy();
		// One create and one destroy: the service built the listener once and released it when
		// destroyed.
		assertEquals(1, RecordingListener.created);
		assertEquals(1, RecordingListener.destroyed);
	}

	@Test
	public void scheduledScanRunsWhenTheSyncFrameworkFires() throws Exception {
		// scheduled tasks are told apart by the time they were scheduled at
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		engine.scheduleScan(new Reoccurrence(Reoccurrence.Interval.WEEKS, 1));

		Account account = new Account("SyncScheduler", "com.quatelin.mobile.syncadapters.scheduler.Account");
		String authority = app.getString(com.quatelin.mobile.R.string.fxr_syncadapter_scheduler_Provider);
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, authority);
		// There are two syncs: this weekly scan and the daily database task, which stays after
		// cancelScheduledScans.
		assertEquals(2, syncs.size());
		// 604800 seconds is one week (7 × 86400); the order the framework returns the syncs in is
		// not relied on.
		PeriodicSync weekly = syncs.get(0).period == 604800 ? syncs.get(0) : syncs.get(1);
		assertEquals(604800, weekly.period);

		// The weekly sync's extras are what make the adapter start a scan, as when the framework
		// fires it.
		new SchedulerSyncAdapter(app, true).onPerformSync(account, weekly.extras, authority, null, new SyncResult());
		runNext(ScanService.class);
		await(Event.ScanComplete);
		assertEquals(ScanStatus.Type.SCHEDULED, engine.scanStatus.type);

		// canceled, it is announced as canceled
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// This completes the voice's initialisation, which the shadow never does on its own.
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		install("com.example.app");
		engine.setDelay(AntivirusEngine.Delay.APP_SCAN_DELAY, 1000, 1);
		events.clear();
		new SchedulerSyncAdapter(app, true).onPerformSync(account, weekly.extras, authority, null, new SyncResult());
		runNext(ScanService.class);
		await(Event.ScanningApps);
		engine.cancelScan();
		await(Event.ScanCanceled);
		// Speech may follow the event, so this polls for up to about 2 s (100 × 20 ms).
		for (int i = 0; i < 100 && shadowOf(voice).getLastSpokenText() == null; i++)
			Thread.sleep(20);
		assertEquals(", your scan was canceled. No threats were found.", shadowOf(voice).getLastSpokenText());

		engine.cancelScheduledScans();
		// Only the daily sync of 86400 s remains.
		assertEquals(86400, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, authority).size());
	}

	@Test
	public void removingAllTasksEndsTheScheduledScanAndTheDatabaseTask() throws Exception {
		// As in the test above, the clock moves so this task's time differs from the existing one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		engine.scheduleScan(new Reoccurrence(Reoccurrence.Interval.WEEKS, 1));
		assertEquals(2, scheduledSyncs().size());

		SyncAdapterScheduler.removeAllTasks(app);
		assertTrue(scheduledSyncs().isEmpty());
	}

	/** The periodic syncs the scheduler keeps with the sync framework. */
	private List<PeriodicSync> scheduledSyncs() {
		return ContentResolver.getPeriodicSyncs(new Account("SyncScheduler", "com.quatelin.mobile.syncadapters.scheduler.Account"),
				app.getString(com.quatelin.mobile.R.string.fxr_syncadapter_scheduler_Provider));
	}

	@Test
	public void newAppsAreScannedAndUninstalledThreatsLeaveTheList() throws Exception {
		install(THREAT_APP);
		PackageAddedReceiver receiver = new PackageAddedReceiver();
		// The receiver is called directly with the intent the system would broadcast; the data URI
		// names the package.
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + THREAT_APP)));
		runNext(ScanService.class);
		// NewAppThreat carries the Threat as its data.
		Threat threat = (Threat) await(Event.NewAppThreat);
		assertEquals(THREAT_APP, threat.getApplicationInfo(app).packageName);
		assertEquals(Collections.singletonList(threat), engine.scanStatus.threatsFound);

		install("com.example.safe");
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.safe")));
		runNext(ScanService.class);
		// NewAppSafe carries only the package name.
		assertEquals("com.example.safe", await(Event.NewAppSafe));

		// The package is gone before the removal broadcast, as on a device.
		shadowOf(app.getPackageManager()).removePackage(THREAT_APP);
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + THREAT_APP)));
		// No scan service run comes first, because removal is handled without a scan.
		await(Event.ThreatRemoved);
		assertTrue(engine.scanStatus.threatsFound.isEmpty());
	}

	@Test
	@Config(shadows = InotifyFileObserver.class)
	public void monitorStartedAtBootScansNewFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		downloads.mkdirs();
		engine.enable(Configuration.SCAN_NEW_FILES);
		// This drops the start that enable caused, so the next MonitorService start seen is the
		// one from boot.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runNext(MonitorService.class);
		File song = new File(downloads, "song.mp3");
		Files.write(song.toPath(), ("ID3" + MARKER).getBytes());
		runNext(ScanService.class);

		assertEquals(new Threat(song), await(Event.NewFileThreat));
	}

	@Test
	public void safeBrowsingChecksEachNewlyVisitedUrl() throws Exception {
		Robolectric.setupContentProvider(BrowserHistory.class, "browser");
		// Dates rise 1000, 2000, 3000, so each visit is newer than the last; this one, made before
		// safe browsing is on, is not expected as a threat.
		visit("http://threat.quatelin.example/visited-before", 1000);
		engine.enable(Configuration.SAFE_BROWSING);
		ServiceController<MonitorService> monitor = runNext(MonitorService.class);
		// The monitor registers its history observer asynchronously; this waits up to 5 s (500 ×
		// 10 ms).
		for (int i = 0; i < 500 && shadowOf(app.getContentResolver()).getContentObservers(HISTORY).isEmpty(); i++)
			Thread.sleep(10);

		visit("http://threat.quatelin.example/download", 2000);
		runNext(ScanService.class);

		assertEquals("http://threat.quatelin.example/download", ((Threat) await(Event.WebsiteThreat)).getUrl().toString());

		// destroyed, the monitor lets go of the history; created again, it watches it again
		monitor.destroy();
		// If the observer were not released, a second one would be added on the next create.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(HISTORY).isEmpty());
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 2);
		for (int i = 0; i < 500 && shadowOf(app.getContentResolver()).getContentObservers(HISTORY).isEmpty(); i++)
			Thread.sleep(10);
		// Clearing events keeps the await below from matching the first WebsiteThreat.
		events.clear();
		visit("http://threat.quatelin.example/again", 3000);
		runNext(ScanService.class);
		assertEquals("http://threat.quatelin.example/again", ((Threat) await(Event.WebsiteThreat)).getUrl().toString());
	}

	@Test
	public void preCheckWarnsOnAStorePageAndNoticesLeavingIt() throws Exception {
		PreCheckService service = Robolectric.buildService(PreCheckService.class).create().get();
		shadowOf(service).setRootInActiveWindow(storePage("Quatelin Test Threat Miner", "Some Developer"));
		service.onAccessibilityEvent(storeEvent());
		runNext(ScanService.class);

		Threat threat = (Threat) await(Event.PreCheckAppThreat);
		assertEquals("Quatelin Test Threat Miner", threat.getApplicationDescriptor().title);

		shadowOf(service).setRootInActiveWindow(storePage(null, null));
		service.onAccessibilityEvent(storeEvent());
		await(Event.PreCheckNavigateAway);

		// a page still loading has its views but no text yet; a content change may name no package
		shadowOf(service).setRootInActiveWindow(new AccessibilityNodeInfo() {
			@Override
			public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
				return Collections.singletonList(new AccessibilityNodeInfo());
			}
		});
		service.onAccessibilityEvent(storeEvent());
		// Both calls pass if nothing throws.
		service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
	}

	@Test
	public void databaseUpdatesAreFetchedComparedAndInstalled() throws Exception {
		File root = tmp.newFolder();
		// The server serves root, so this folder answers at the path in the descriptor's
		// updateUrl.
		File folder = new File(root, "mobile/AntivirusEngine/db");
		folder.mkdirs();
		Files.write(new File(folder, "threat.db").toPath(), ("{\"version\": \"1.0.1\", \"rawVersion\": 2, "
				+ "\"applications\": [], \"files\": [], \"websites\": [{\"url\": {\"contains\": \"new-threat\"}}]}").getBytes());
		describeUpdate(folder, 2);
		UpdateServer server = startUpdateServer(root);
		try {
			checkForUpdate();
			assertEquals("1.0.1", ((ThreatDatabaseDetails) await(Event.DatabaseUpdated)).version);
			engine.scanUrl("https://new-threat.example/");
			runNext(ScanService.class);
			await(Event.WebsiteThreat);

			// With the same descriptor there is nothing newer, so no update is made.
			checkForUpdate();
			await(Event.NoDatabaseUpdateAvailable);

			// With auto-update off, a newer descriptor is only reported and the installed database
			// stays at rawVersion 2.
			engine.disable(Configuration.AUTO_UPDATE_DB);
			describeUpdate(folder, 3);
			checkForUpdate();
			assertEquals(3, ((ThreatDatabaseDetails) await(Event.DatabaseUpdateAvailable)).rawVersion);
			assertEquals(2, ThreatDatabase.getCurrent(app).getDetails().rawVersion);
		} finally {
			server.stop();
		}
	}

	@Test
	public void configurationSurvivesARestartAndTellsItsListeners() throws Exception {
		List<AntivirusEngine.ConfigurationSetting> changes = new ArrayList<AntivirusEngine.ConfigurationSetting>();
		engine.attachConfigurationListener(changes::add);

		engine.enable(Configuration.DEEP_SCAN_APPS);
		engine.disable(Configuration.SAFE_BROWSING);
		engine.setDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY, 5, 50);
		// the monitor reads safe browsing when it starts
		assertNotNull(awaitStarted(MonitorService.class));

		// Dropping the singleton makes the next getInstance read the settings back from storage.
		setStatic(AntivirusEngine.class, "instance", null);
		AntivirusEngine restarted = AntivirusEngine.getInstance(app);
		assertTrue(restarted.isEnabled(Configuration.DEEP_SCAN_APPS));
		assertFalse(restarted.isEnabled(Configuration.SAFE_BROWSING));
		assertEquals(5, restarted.getLowerDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY));
		assertEquals(50, restarted.getUpperDelay(AntivirusEngine.Delay.FILE_SCAN_DELAY));
		// The four changes are the enable, the disable and the delay's lower and upper bounds.
		assertEquals(4, changes.size());
		assertEquals(Boolean.FALSE, changes.get(1).value);
	}

	@Test
	public void threatsAreRemovedOnlyOutsideAScan() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File file = tmp.newFile("dropper.bin");
		// The threat is listed first so the test can see remove take it off the list.
		engine.scanStatus.threatsFound.add(new Threat(file));

		engine.scanStatus.inProgress = ScanStatus.Scanning.FILES;
		try {
			new Threat(file).remove(activity);
			fail();
		} catch (ScanInProgressException expected) {
			assertTrue(file.exists());
		}
		engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;
		// A new Threat for the same path still clears the listed one, so matching is by file.
		new Threat(new File(file.getPath())).remove(activity);
		assertFalse(file.exists());
		assertTrue(engine.scanStatus.threatsFound.isEmpty());
		await(Event.ThreatRemoved);

		// an application goes through the system's uninstall screen and stays listed until it is gone
		install(THREAT_APP);
		engine.scanStatus.threatsFound.add(new Threat(app.getPackageManager().getApplicationInfo(THREAT_APP, 0)));
		engine.removeAllThreats(activity);
		// The uninstall screen is started from the given activity, so it is read from that
		// activity's shadow.
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + THREAT_APP, uninstall.getDataString());
		assertEquals(1, engine.scanStatus.threatsFound.size());
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Binds the engine to the scan service as Android would.
	 */
	private void connect() {
		ScanService service = Robolectric.buildService(ScanService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class),
				service.onBind(null));
		engine.connect();
		// Idling delivers the connection, and clearing drops any starts from connecting so runNext
		// sees only the test's own.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
	}

	private Intent awaitStarted(Class<? extends Service> service) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Starts for other services are discarded while searching.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(service.getName()))
					return intent;
			}
			Thread.sleep(20);
		}
		// This is reached after about 10 s (500 × 20 ms).
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/**
	 * Creates and starts the service the code asked Android to start.
	 */
	private <T extends Service> ServiceController<T> runNext(Class<T> service) throws InterruptedException {
		// The start intent is passed on so the service sees the extras the engine sent.
		return Robolectric.buildService(service, awaitStarted(service)).create().startCommand(0, 1);
	}

	private Serializable await(Event event) throws InterruptedException {
		// Some events are posted to the main looper, so it is idled each round; this gives up
		// after about 10 s.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no " + event + " in " + events, events.contains(event));
		// The result is null for events sent without data.
		return data.get(event);
	}

	private void checkForUpdate() throws Exception {
		// This waits up to 5 s for any earlier check to end, so its events can't land after the
		// clear.
		for (int i = 0; i < 500 && (Boolean) getStatic(ThreatDatabase.class, "checkingForUpdates"); i++)
			Thread.sleep(10);
		events.clear();
		engine.checkForDatabaseUpdate();
		runNext(ScanService.class);
	}

	private static void describeUpdate(File folder, int rawVersion) throws Exception {
		// rawVersion 2 gives version "1.0.1", and rawVersion 3 gives "1.0.2".
		Files.write(new File(folder, "databaseDescriptor").toPath(), ("{\"version\": \"1.0." + (rawVersion - 1)
				+ "\", \"rawVersion\": " + rawVersion + ", \"releaseDate\": 1765584000000, \"updateUrl\": "
				+ "\"http://updates.example/mobile/AntivirusEngine/db/threat.db\"}").getBytes());
	}

	/**
	 * The update server's port may be taken for a while by another build on this machine.
	 */
	private static UpdateServer startUpdateServer(File root) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new UpdateServer(root, 80);
			} catch (BindException busy) {
				// Retries come every 200 ms and stop on the 301st failure, after about 60 s.
				if (i == 300)
					throw busy;
				Thread.sleep(200);
			}
		}
	}

	private void visit(String url, long date) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("date", date);
		app.getContentResolver().insert(HISTORY, values);
	}

	/**
	 * A Play Store app page as the accessibility framework shows it; no title leaves the page.
	 */
	private static AccessibilityNodeInfo storePage(final String title, final String creator) {
		return new AccessibilityNodeInfo() {
			@Override
			public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
				// Any other view id is answered with the creator.
				String text = id.equals("com.android.vending:id/title_title") ? title : creator;
				// A null text gives no node at all, as when the view isn't on screen.
				if (text == null)
					return Collections.emptyList();
				AccessibilityNodeInfo node = new AccessibilityNodeInfo();
				node.setText(text);
				return Collections.singletonList(node);
			}
		};
	}

	private static AccessibilityEvent storeEvent() {
		AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName("com.android.vending");
		return event;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * The app's listener for engine events, as the manifest names it.
	 */
	public static class RecordingListener implements RemoteEventListener {

		/**
		 * These are static because the service makes its own instance from the class name, which
		 * the test can't reach.
		 */
		static final List<Event> events = new Vector<Event>();
		static int created = 0;
		static int destroyed = 0;

		@Override
		public void onEvent(Event event, Serializable data) {
			events.add(event);
		}

		@Override
		public SystemNotification getSystemNotification() {
			return null;
		}

		@Override
		public void onCreateListener(android.content.Context context) {
			created++;
		}

		@Override
		public void onStartListener() {
		}

		@Override
		public void onStopListener() {
		}

		@Override
		public void onDestroyListener() {
			destroyed++;
		}
	}

	/**
	 * The browser's history, as its provider at content://browser/bookmarks serves it (read and
	 * added to only, as the scheduler's provider, which takes nothing else).
	 */
	public static class BrowserHistory extends SchedulerSyncProvider {

		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path opens an in-memory database, fresh for each provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE bookmarks (url TEXT, date INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("bookmarks", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("bookmarks", null, values);
			// Without this notification the monitor's observer would see no visit.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
	}

	/**
	 * Robolectric's FileObserver reports no CLOSE_WRITE. This one watches a directory as the
	 * kernel would for the events the engine uses: a creation is CREATE, a write is CLOSE_WRITE.
	 */
	@Implements(FileObserver.class)
	public static class InotifyFileObserver {

		@RealObject
		private FileObserver real;
		private Path path;
		private int mask;
		private WatchService watcher;

		@Implementation
		protected void __constructor__(String path, int mask) {
			// Robolectric calls this in place of FileObserver's constructor; the path and mask are
			// kept for startWatching.
			this.path = Paths.get(path);
			this.mask = mask;
		}

		@Implementation
		protected void startWatching() throws Exception {
			final WatchService watcher = this.watcher = FileSystems.getDefault().newWatchService();
			// Modify events stand in for CLOSE_WRITE, so one write may report more than once.
			path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			// take blocks until an event arrives, or until close makes it throw, which ends the
			// thread.
			new Thread(() -> {
				try {
					while (true) {
						WatchKey key = watcher.take();
						for (WatchEvent<?> e : key.pollEvents()) {
							int event = e.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.CREATE
									: FileObserver.CLOSE_WRITE;
							// Only kinds the mask asks for are passed on; OVERFLOW events carry no
							// context and are dropped.
							if ((mask & event) != 0 && e.context() != null)
								real.onEvent(event, e.context().toString());
						}
						// Without a reset the key queues no further events.
						key.reset();
					}
				} catch (Exception closed) {
					// stopped
				}
			}).start();
		}

		@Implementation
		protected void stopWatching() throws Exception {
			// The watcher is null if watching never started.
			if (watcher != null)
				watcher.close();
		}
	}
}
