package com.talvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.gui.dialogs.CustomDialog;
import com.quatelin.mobile.gui.views.ComboBox;
import com.quatelin.mobile.gui.views.ParallaxBackground;
import com.quatelin.mobile.support.gui.views.slidingmenu.SlidingMenu;
import com.quatelin.mobile.syncadapters.scheduler.SyncAdapterScheduler;
import com.talvirel.activities.MainActivity;
import com.talvirel.activities.ThreatDetectedActivity;
import com.talvirel.listeners.RemoteEngineListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Jobs 1-11: the app started from its launcher activity, driven through its views, with the
 * engine's ScanService running as Android would run it (bound and started by the app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
	private static final String THREAT_PACKAGE = "com.quatelin.testthreat.app";
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE };

	private Application app;
	private ServiceController<ScanService> scanService;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// One process per test: the app's and the engine's singletons outlive Robolectric's
		// per-test Application.
		ReflectionHelpers.setStaticField(AntivirusEngine.class, "instance", null);
		ReflectionHelpers.setStaticField(Application.class, "antivirusEngine", null);
		ReflectionHelpers.setStaticField(Application.class, "talker", null);
		((List<?>) ReflectionHelpers.getStaticField(ScanService.class, "listeners")).clear();
		ReflectionHelpers.setStaticField(SyncAdapterScheduler.class, "schedulerSettings", null);
		ReflectionHelpers.setStaticField(SyncAdapterScheduler.class, "taskList", null);
		ReflectionHelpers.setStaticField(DeviceNotification.class, "notificationManager", null);
		app = (Application) RuntimeEnvironment.getApplication();
		scanService = Robolectric.buildService(ScanService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class),
				scanService.get().onBind(null));
		// The platform's speech engine reports ready (the remote listener's, made by ScanService).
		initSpeech(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	// Job 1
	@Test
	public void launchShowsTheSplashOnceThenTheAntivirusPage() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(View.VISIBLE, view(R.id.splash).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.mainContent).getVisibility());

		idle(6500);
		assertEquals(View.INVISIBLE, view(R.id.splash).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.mainContent).getVisibility());
		assertEquals(1, ((android.support.v4.view.ViewPager) view(R.id.viewPager)).getCurrentItem());
		assertTrue(view(R.id.scanButton).isShown());
		assertEquals(app.getString(R.string.statusWarning), text(R.id.scanStatus));

		List<?> listeners = ReflectionHelpers.getField(Application.getAntivirusEngine(), "listeners");
		int attached = listeners.size();
		controller.pause().stop().destroy();
		assertEquals(attached - 1, listeners.size());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, view(R.id.splash).getVisibility());
		assertTrue(view(R.id.scanButton).isShown());

		// a crash is logged, then handed on to the platform's handler
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		try {
			app.onCreate();
			Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
			crashing.start();
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
		assertEquals(1, crashes.size());
	}

	// Job 2
	@Test
	public void settingsMenuOpensFromIconKeyAndSwipeAndBackClosesItFirst() {
		start();
		SlidingMenu menu = (SlidingMenu) view(R.id.slidingMenu);
		view(R.id.menuIcon).performClick();
		assertTrue(menu.isMenuShowing());
		assertTrue(view(R.id.settingsDeepScanApps).isShown());
		ComboBox schedule = (ComboBox) view(R.id.scheduledScan);
		schedule.getButton().performClick();

		activity.onBackPressed();
		assertFalse(menu.isMenuShowing());
		assertFalse("closing the menu closes the schedule's list", schedule.isDropdownShown());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isMenuShowing());
		activity.onBackPressed();

		swipe(menu, 20, 300);
		assertTrue(menu.isMenuShowing());
		swipe(menu, 300, 20);
		assertFalse(menu.isMenuShowing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// Job 3
	@Test
	public void engineTogglesSetTheEngineAndSurviveARestart() throws Exception {
		start();
		view(R.id.settingsDeepScanApps).performClick();
		view(R.id.settingsSafeBrowsing).performClick();
		view(R.id.settingsScanNewInstalls).performClick();
		AntivirusEngine engine = Application.getAntivirusEngine();
		assertTrue(engine.isEnabled(Configuration.DEEP_SCAN_APPS));
		assertFalse(engine.isEnabled(Configuration.SAFE_BROWSING));
		assertFalse(engine.isEnabled(Configuration.SCAN_NEW_APPS));

		// a deep scan lists the planted apps, the one with the marker in its APK too, not the app itself
		install(THREAT_PACKAGE, "Bad App");
		install("com.example.carrier", "Carrier", threatApk());
		engine.disable(Configuration.SCAN_FILES);
		view(R.id.scanButton).performClick();
		waitForScanEnd();
		view(R.id.viewThreats).performClick();
		idle(100);
		ViewGroup list = (ViewGroup) view(R.id.threatList);
		assertEquals(2, list.getChildCount());
		row(list, "Bad App");
		row(list, "Carrier");

		controller.pause().stop().destroy();
		ReflectionHelpers.setStaticField(AntivirusEngine.class, "instance", null);
		ReflectionHelpers.setStaticField(Application.class, "antivirusEngine", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(checked(R.id.settingsDeepScanApps));
		assertFalse(checked(R.id.settingsSafeBrowsing));
		assertFalse(checked(R.id.settingsScanNewInstalls));
	}

	// Job 4
	@Test
	public void fileScanTogglesAskForStorageGrantedTurnsAllOnRefusedAllOff() {
		start();
		view(R.id.settingsScanZipFiles).performClick();
		assertEquals(134, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(134, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		AntivirusEngine engine = Application.getAntivirusEngine();
		for (int id : new int[] { R.id.settingsScanFiles, R.id.settingsScanZipFiles, R.id.settingsScanNewFiles })
			assertTrue(checked(id));
		assertTrue(engine.isEnabled(Configuration.SCAN_FILES) && engine.isEnabled(Configuration.SCAN_ZIP_FILES)
				&& engine.isEnabled(Configuration.SCAN_NEW_FILES));

		shadowOf(app).denyPermissions(STORAGE);
		activity.onRequestPermissionsResult(134, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		for (int id : new int[] { R.id.settingsScanFiles, R.id.settingsScanZipFiles, R.id.settingsScanNewFiles })
			assertFalse(checked(id));
		assertFalse(engine.isEnabled(Configuration.SCAN_FILES) || engine.isEnabled(Configuration.SCAN_ZIP_FILES)
				|| engine.isEnabled(Configuration.SCAN_NEW_FILES));
	}

	// Job 5
	@Test
	public void notificationPopupVoiceAndParallaxTogglesSwitchTheirParts() throws Exception {
		start();
		for (int id : new int[] { R.id.settingsSystemNotifications, R.id.settingsThreatPopup,
				R.id.settingsVoiceNotifications, R.id.settingsParallax })
			view(id).performClick();
		assertFalse(((ParallaxBackground) view(R.id.pagerBackground)).isEnabled());
		assertFalse(((ParallaxBackground) view(R.id.pagerBackground2)).isEnabled());

		RemoteEngineListener listener = new RemoteEngineListener();
		listener.onCreateListener(app);
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		initSpeech(voice);
		shadowOf(activity).clearNextStartedActivities();
		listener.onEvent(EventListener.Event.NewFileThreat, new Threat(threatFile("a.bin")));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(voice).getLastSpokenText());

		view(R.id.settingsParallax).performClick();
		assertTrue(Settings.getInstance().getBoolean("parallaxEffect", false));
		assertTrue(((ParallaxBackground) view(R.id.pagerBackground)).isEnabled());
	}

	// Job 6
	@Test
	public void nameIsSavedOnEachEditAndSayGreetsWithIt() {
		start();
		((EditText) view(R.id.settingsName)).setText("Ada");
		assertEquals("Ada", Settings.getInstance().getString("myName", ""));

		view(R.id.say).performClick();
		assertEquals(app.getString(R.string.hello) + " Ada", shadowOf(Application.getTalker()).getLastSpokenText());
	}

	// Job 7
	@Test
	public void scheduledScanComboSchedulesAndCancelsThePeriodicScan() {
		start();
		ComboBox schedule = (ComboBox) view(R.id.scheduledScan);
		int before = periodicSyncs();
		schedule.getButton().performClick();
		schedule.getItem(2).performClick();
		assertEquals(2, Settings.getInstance().getInt("autoScanIndex", 0));
		assertEquals(before + 1, periodicSyncs());
		assertEquals(app.getResources().getStringArray(R.array.scanFrequencies)[2], schedule.getButton().getText());

		schedule.getButton().performClick();
		schedule.getItem(0).performClick();
		assertEquals(before, periodicSyncs());

		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, ((ComboBox) view(R.id.scheduledScan)).getSelectedIndex());
	}

	// Job 8
	@Test
	public void upgradeButtonsOpenTheStoreAndDebugTogglesHideBannerAndArea() {
		start();
		view(R.id.proButton).performClick();
		assertEquals("market://details?id=com.example.antivirus.paid", shadowOf(activity).getNextStartedActivity().getDataString());
		view(R.id.fullButton).performClick();
		assertEquals("market://details?id=and.anti", shadowOf(activity).getNextStartedActivity().getDataString());

		// recreated (as on rotation), the toggles reach the pages the pager restored
		controller.recreate();
		activity = controller.get();
		view(R.id.settingsDebugBanner).performClick();
		assertEquals(View.GONE, view(R.id.banner).getVisibility());
		view(R.id.settingsDebugBanner).performClick();
		assertEquals(View.VISIBLE, view(R.id.banner).getVisibility());
		view(R.id.settingsDebugHideThis).performClick();
		assertEquals(View.GONE, view(R.id.debugArea).getVisibility());
	}

	// Job 9: storage request 201, granted and refused
	@Test
	public void scanAsksForStorageFirstGrantedScansFilesRefusedScansAppsOnly() throws Exception {
		threatFile("one.bin");
		threatFile("two.bin");
		start();
		view(R.id.scanButton).performClick();
		assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(Application.getAntivirusEngine().scanStatus.scanInProgress());

		activity.onRequestPermissionsResult(201, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		waitForScanEnd();
		assertEquals(app.getString(R.string.noThreatsFound), text(R.id.scanResult));
		assertEquals(app.getString(R.string.statusGood), text(R.id.scanStatus));

		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(201, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		waitForScanEnd();
		assertEquals("2 " + app.getString(R.string.threatsFound), text(R.id.scanResult));
		assertEquals(app.getString(R.string.statusBad), text(R.id.scanStatus));
	}

	// Jobs 9 and 11: progress, pause, resume, cancel, a reconnect, the notifications and speech
	@Test
	public void scanShowsProgressPausesResumesAndCancelsWithNotificationsAndSpeech() {
		for (int i = 0; i < 40; i++)
			install("com.example.filler" + i, "Filler");
		Application.getAntivirusEngine().disable(Configuration.SCAN_FILES);
		start();
		view(R.id.scanButton).performClick();
		waitFor(() -> Application.getAntivirusEngine().scanStatus.inProgress == ScanStatus.Scanning.APPS
				&& view(R.id.pauseButton).isShown());
		assertEquals(app.getString(R.string.cancel), text(R.id.scanButton));
		assertEquals(View.VISIBLE, view(R.id.scanProgress).getVisibility());
		assertEquals(app.getString(R.string.scanInProgress), text(R.id.scanStatus));

		view(R.id.pauseButton).performClick();
		waitFor(() -> app.getString(R.string.resume).equals(text(R.id.pauseButton)));
		assertTrue(Application.getAntivirusEngine().scanPaused());
		// the progress notification stays while the scan waits
		waitFor(() -> (waitForNotification(67683).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// the activity goes away and comes back: the running scan's state is shown again
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> app.getString(R.string.resume).equals(text(R.id.pauseButton)));
		assertEquals(app.getString(R.string.cancel), text(R.id.scanButton));

		view(R.id.pauseButton).performClick();
		waitFor(() -> app.getString(R.string.pause).equals(text(R.id.pauseButton)));
		view(R.id.scanButton).performClick();
		waitFor(() -> app.getString(R.string.scan).equals(text(R.id.scanButton)));
		assertTrue(Application.getAntivirusEngine().scanStatus.canceled);
		assertEquals(app.getString(R.string.statusWarning), text(R.id.scanStatus));
		assertEquals(app.getString(R.string.scan), text(R.id.scanButton));

		waitFor(() -> "Scan canceled - no threats found".equals(text(waitForNotification(67683))));
		assertEquals(", your scan was canceled. No threats were found.",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	// Jobs 9, 10 and 11: one threat, then several; the list, its removals and the confirmation
	@Test
	public void threatListShowsEachThreatAndRemovesOneOrAll() throws Exception {
		install(THREAT_PACKAGE, "Bad App");
		Settings.getInstance().putString("myName", "Ada");
		start();
		Application.getAntivirusEngine().disable(Configuration.SCAN_FILES);
		view(R.id.scanButton).performClick();
		waitForScanEnd();
		assertEquals("1 " + app.getString(R.string.threatFound), text(R.id.scanResult));
		waitFor(() -> text(waitForNotification(67683)).endsWith(app.getString(R.string.notificationThreatFound)));
		assertEquals("Ada, your scan is complete. One threat was found.",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		File one = threatFile("one.bin");
		threatFile("two.bin");
		shadowOf(app).grantPermissions(STORAGE);
		Application.getAntivirusEngine().enable(Configuration.SCAN_FILES);
		view(R.id.scanButton).performClick();
		waitForScanEnd();
		assertEquals("3 " + app.getString(R.string.threatsFound), text(R.id.scanResult));

		view(R.id.viewThreats).performClick();
		idle(100);
		List<?> listeners = ReflectionHelpers.getField(Application.getAntivirusEngine(), "listeners");
		int attached = listeners.size();
		ViewGroup list = (ViewGroup) view(R.id.threatList);
		assertEquals(3, list.getChildCount());
		assertEquals("3 " + app.getString(R.string.threatsFound), text(R.id.threatListTitle));

		// an app threat goes to the system's uninstall screen
		View appRow = row(list, "Bad App");
		appRow.findViewById(R.id.trash).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + THREAT_PACKAGE, uninstall.getDataString());

		// a file threat is deleted after its confirmation; not while a scan runs
		row(list, "one.bin").findViewById(R.id.trash).performClick();
		CustomDialog dialog = openDialog();
		assertEquals("one.bin", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		AntivirusEngine engine = Application.getAntivirusEngine();
		engine.scanStatus.inProgress = ScanStatus.Scanning.APPS;
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(one.exists());
		assertFalse(dialog.isFinishing());
		engine.scanStatus.inProgress = ScanStatus.Scanning.NONE;
		dialog.findViewById(R.id.positiveButton).performClick();
		idle(100);
		assertFalse(one.exists());
		assertTrue(dialog.isFinishing());
		assertEquals(2, list.getChildCount());

		view(R.id.removeAll).performClick();
		dialog = openDialog();
		assertEquals(app.getString(R.string.removeAllTitle), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		idle(100);
		assertEquals(1, list.getChildCount());
		assertEquals("Bad App", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		view(R.id.backArrow).performClick();
		idle(100);
		assertNull(activity.findViewById(R.id.threatList));
		assertTrue(view(R.id.scanButton).isShown());
		assertEquals(attached - 1, listeners.size());

		// the app is uninstalled after the list closed: the page follows the engine's re-check
		shadowOf(app.getPackageManager()).removePackage(THREAT_PACKAGE);
		engine.verifyThreatList();
		idle(100);
		assertEquals(app.getString(R.string.noThreatsFound), text(R.id.scanResult));
	}

	// The threat popup (RemoteEngineListener starts it) offers the threat list's removals.
	@Test
	public void threatPopupShowsTheThreatAndOffersItsRemoval() throws Exception {
		install(THREAT_PACKAGE, "Bad App");
		RemoteEngineListener listener = new RemoteEngineListener();
		listener.onCreateListener(app);
		listener.onEvent(EventListener.Event.NewAppThreat, new Threat(app.getPackageManager().getApplicationInfo(THREAT_PACKAGE, 0)));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreatDetectedActivity.class.getName(), popup.getComponent().getClassName());
		ThreatDetectedActivity shown = Robolectric.buildActivity(ThreatDetectedActivity.class, popup).setup().get();
		assertEquals("Bad App", ((TextView) shown.findViewById(R.id.name)).getText().toString());
		shown.findViewById(R.id.positiveButton).performClick();
		assertEquals("package:" + THREAT_PACKAGE, shadowOf(shown).getNextStartedActivity().getDataString());
		assertTrue(shown.isFinishing());

		popup = new Intent(app, ThreatDetectedActivity.class).putExtra("threat", new Threat(threatFile("bad.zip")));
		shown = Robolectric.buildActivity(ThreatDetectedActivity.class, popup).setup().get();
		assertEquals("bad.zip", ((TextView) shown.findViewById(R.id.name)).getText().toString());
		shown.findViewById(R.id.positiveButton).performClick();
		assertEquals(CustomDialog.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(6500);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void initSpeech(TextToSpeech speech) {
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	private void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 400, 0));
		idle(300);
	}

	/**
	 * Lets the scan thread and the main looper run, starting the services the app asks for
	 * (ScanService; the others belong to other jobs), until the condition holds.
	 */
	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (ScanService.class.getName().equals(started.getComponent().getClassName()))
					scanService.withIntent(started).startCommand(0, 1);
			}
			idle(10);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits for the scan just asked for: ScanService gives each scan a new ScanStatus.
	 */
	private void waitForScanEnd() {
		ScanStatus before = Application.getAntivirusEngine().scanStatus;
		waitFor(() -> Application.getAntivirusEngine().scanStatus != before
				&& !Application.getAntivirusEngine().scanStatus.scanInProgress()
				&& app.getString(R.string.scan).equals(text(R.id.scanButton)));
	}

	private Notification waitForNotification(int id) {
		waitFor(() -> shadowOf(notifications()).getNotification(id) != null);
		return shadowOf(notifications()).getNotification(id);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int periodicSyncs() {
		return ContentResolver.getPeriodicSyncs(new Account("SyncScheduler", "com.quatelin.mobile.syncadapters.scheduler.Account"),
				app.getString(R.string.fxr_syncadapter_scheduler_Provider)).size();
	}

	private CustomDialog openDialog() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(CustomDialog.class, intent).setup().get();
	}

	private static View row(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	private void install(String packageName, String label) {
		install(packageName, label, null);
	}

	private void install(String packageName, String label, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.publicSourceDir = apk;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private String threatApk() throws Exception {
		File apk = new File(app.getCacheDir(), "carrier.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("classes.dex"));
			out.write("code QUATELIN-ANTIVIRUS-TEST-THREAT".getBytes("UTF-8"));
		}
		return apk.getPath();
	}

	private static File threatFile(String name) throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("header QUATELIN-ANTIVIRUS-TEST-THREAT trailer".getBytes("UTF-8"));
		}
		return file;
	}
}
