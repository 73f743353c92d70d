package com.quatelin.antivirus.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.antivirus.engine.exceptions.ScanInProgressException;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.antivirus.engine.tasks.ScheduledDatabaseTask;
import com.quatelin.antivirus.engine.tasks.ScheduledScanTask;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.application.ApplicationDescriptor;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.syncadapters.scheduler.SyncAdapterScheduler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The antivirus engine: its configuration, the last scan's status and the link
 * to the {@link ScanService} that does the work. One engine per process.
 */
public class AntivirusEngine {

	/**
	 * The engine's settings: flags that are enabled or disabled, and integer
	 * values (times and delays in milliseconds).
	 */
	public enum Configuration {
		/**
		 * A Boolean default makes the setting a flag, read with getBoolean and stored with
		 * putBoolean.
		 */
		SCAN_FILES(true),
		DEEP_SCAN_APPS(false),
		SCAN_ZIP_FILES(false),
		SCAN_NEW_APPS(true),
		SCAN_NEW_FILES(false),
		SAFE_BROWSING(true),
		PRE_CHECK_APPS(true),
		AUTO_UPDATE_DB(true),
		/**
		 * An Integer default makes the setting numeric, read with getInt and stored with putInt.
		 */
		MINIMUN_SCAN_TIME(0),
		APP_SCAN_LOWER_DELAY(0),
		APP_SCAN_UPPER_DELAY(0),
		FILE_SCAN_LOWER_DELAY(0),
		FILE_SCAN_UPPER_DELAY(0);

		private final Object defaultValue;

		Configuration(Object defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * The random pause between two scanned items, as a lower and an upper value.
	 */
	public enum Delay {
		/**
		 * Each delay is two settings, so setDelay stores and announces two values.
		 */
		APP_SCAN_DELAY(Configuration.APP_SCAN_LOWER_DELAY, Configuration.APP_SCAN_UPPER_DELAY),
		FILE_SCAN_DELAY(Configuration.FILE_SCAN_LOWER_DELAY, Configuration.FILE_SCAN_UPPER_DELAY);

		private final Configuration lower;
		private final Configuration upper;

		Delay(Configuration lower, Configuration upper) {
			this.lower = lower;
			this.upper = upper;
		}
	}

	/**
	 * One configuration value.
	 */
	public static class ConfigurationSetting implements Serializable {

		private static final long serialVersionUID = -4262166427040339478L;

		public Configuration key;
		public Object value;

		public ConfigurationSetting(Configuration key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Configuration values that override the engine's own for one scan.
	 */
	public static class ConfigurationSet implements Serializable {

		private static final long serialVersionUID = 3528186939305627741L;

		/**
		 * Sent as an Intent extra, so every value must be serializable. The Boolean and Integer
		 * values used here are.
		 */
		public List<ConfigurationSetting> settings = new ArrayList<ConfigurationSetting>();
	}

	/**
	 * Names the settings store. Changing it leaves the stored configuration, scan status and
	 * analytics behind.
	 */
	private static final String SETTINGS_ID = "QuateLin-Itus-AntivirusEngine";
	private static final String CFG_SCAN_STATUS = "scanStatus";
	private static final String CFG_DEVICE_ANALYTICS = "deviceAnalytics";

	/**
	 * Meta-data of the ScanService entry in the manifest naming the app's
	 * RemoteEventListener class.
	 */
	private static final String META_REMOTE_LISTENER = "com.quatelin.antivirus.engine.RemoteEventListener";

	/**
	 * Read and written only inside the synchronized getInstance.
	 */
	private static AntivirusEngine instance = null;

	public volatile ScanStatus scanStatus;
	final Settings settings;
	final Tracker tracker = new Tracker();
	volatile DeviceAnalytics deviceAnalytics;

	private final Context context;
	/**
	 * Each single get or put is synchronized. The two puts of setDelay are not atomic together.
	 */
	private final Map<Configuration, Object> configuration = Collections
			.synchronizedMap(new EnumMap<Configuration, Object>(Configuration.class));
	private final List<EventListener> listeners = new Vector<EventListener>();
	private final List<ConfigurationListener> configurationListeners = new Vector<ConfigurationListener>();
	private RemoteEventListener remoteListener = null;
	private Messenger service = null;
	private boolean bound = false;

	/**
	 * Receives the ScanService's events and hands them to the attached
	 * listeners on the main thread.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.peekData();
			// msg.what carries an Event ordinal, for the service's messages and for emit alike.
			// Reordering Event changes what each message means, and an ordinal out of range
			// throws.
			EventListener.Event event = EventListener.Event.values()[msg.what];
			// Iterating over a copy lets a listener attach or detach from inside onEvent.
			for (EventListener listener : listeners.toArray(new EventListener[0]))
				listener.onEvent(event, data == null ? null : data.getSerializable("data"));
		}
	});

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// The registration carries the engine's messenger as replyTo, so the service's events
			// arrive at handleMessage.
			send(ScanService.MSG_REGISTER_LISTENER);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			// Goes through the handler, so Disconnected reaches listeners the same way as every
			// other event.
			emit(EventListener.Event.Disconnected, null);
		}
	};

	private AntivirusEngine(Context context) {
		this.context = context;
		settings = new Settings(context, SETTINGS_ID, Context.MODE_PRIVATE);
		// settings must exist before this runs, since the configuration is read from it.
		forceUpdateConfiguration();
		// The given defaults are used when nothing has been stored yet.
		scanStatus = (ScanStatus) settings.get(CFG_SCAN_STATUS, new ScanStatus());
		deviceAnalytics = (DeviceAnalytics) settings.get(CFG_DEVICE_ANALYTICS, new DeviceAnalytics());
	}

	public static synchronized AntivirusEngine getInstance(Context context) {
		if (instance == null) {
			// The process-wide engine keeps the application context when there is one, rather than
			// a possibly short-lived one.
			Context app = context.getApplicationContext();
			instance = new AntivirusEngine(app != null ? app : context);
			try {
				// Scheduled only when the engine is created. A failure is logged, and the engine
				// is still returned.
				SyncAdapterScheduler.scheduleTask(instance.context, ScheduledDatabaseTask.class,
						new Reoccurrence(Reoccurrence.Interval.DAYS, 1));
			} catch (Exception e) {
				Debug.log("Could not schedule database updates", e);
			}
		}
		return instance;
	}

	public void attachListener(EventListener listener) {
		listeners.add(listener);
	}

	public void detachListener(EventListener listener) {
		listeners.remove(listener);
	}

	public void attachConfigurationListener(ConfigurationListener listener) {
		configurationListeners.add(listener);
	}

	/**
	 * Binds the ScanService and registers for its events; the service answers
	 * with Connected and the state of a running scan.
	 */
	public void connect() {
		if (!bound)
			bound = context.bindService(new Intent(context, ScanService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void disconnect() {
		if (bound) {
			// Deregistering comes before unbinding, while the service can still be reached.
			// Without a connection it sends nothing.
			send(ScanService.MSG_DEREGISTER_LISTENER);
			context.unbindService(connection);
			bound = false;
			// Android does not call onServiceDisconnected after unbindService, so service is
			// cleared here and no Disconnected event is emitted.
			service = null;
		}
	}

	public void startScan() {
		startScan(null);
	}

	/**
	 * @param configuration values that override the engine's for this scan, or null
	 */
	public void startScan(ConfigurationSet configuration) {
		// Scans are started with startService, so they run without connect. Cancel, pause and
		// resume need a connection.
		Intent intent = new Intent(context, ScanService.class).putExtra(ScanService.INTENT_SCAN_ALL, true);
		if (configuration != null)
			intent.putExtra(ScanService.INTENT_CONFIG, configuration);
		context.startService(intent);
	}

	public void cancelScan() {
		// Dropped without notice when not connected, as are pause and resume.
		send(ScanService.MSG_CANCEL_SCAN);
	}

	public void pauseScan() {
		send(ScanService.MSG_PAUSE_SCAN);
	}

	public void resumeScan() {
		send(ScanService.MSG_RESUME_SCAN);
	}

	public boolean scanPaused() {
		// Reads the engine's scanStatus. The service is not asked.
		return scanStatus.paused;
	}

	public void scanApp(String packageName) {
		context.startService(new Intent(context, ScanService.class).putExtra(ScanService.INTENT_SCAN_APP, packageName));
	}

	public void scanFile(File file) {
		context.startService(new Intent(context, ScanService.class).putExtra(ScanService.INTENT_SCAN_FILE,
				file.getAbsolutePath()));
	}

	public void scanUrl(String url) {
		context.startService(new Intent(context, ScanService.class).putExtra(ScanService.INTENT_SCAN_WEBSITE, url));
	}

	public void preCheckApp(ApplicationDescriptor descriptor) {
		context.startService(new Intent(context, ScanService.class).putExtra(ScanService.INTENT_PRECHECK_APP,
				descriptor));
	}

	public void checkForDatabaseUpdate() {
		context.startService(new Intent(context, ScanService.class).putExtra(ScanService.INTENT_CHECK_DB_UPDATE, true));
	}

	public void notifyPreCheckNavigateAway() {
		emit(EventListener.Event.PreCheckNavigateAway, null);
	}

	public boolean isEnabled(Configuration key) {
		// Only a stored true counts. Numeric settings always give false.
		return Boolean.TRUE.equals(configuration.get(key));
	}

	public void enable(Configuration key) {
		setConfiguration(key, true);
	}

	public void disable(Configuration key) {
		setConfiguration(key, false);
	}

	public Object getConfiguration(Configuration key) {
		return configuration.get(key);
	}

	/**
	 * Reads the configuration from the store again.
	 */
	public void forceUpdateConfiguration() {
		for (Configuration key : Configuration.values()) {
			// The type of the default decides the type read from the store.
			if (key.defaultValue instanceof Boolean)
				configuration.put(key, settings.getBoolean(key.name(), (Boolean) key.defaultValue));
			else
				configuration.put(key, settings.getInt(key.name(), (Integer) key.defaultValue));
		}
	}

	public void setDelay(Delay delay, int lower, int upper) {
		// Listeners are told of each value in turn, lower first.
		setConfiguration(delay.lower, lower);
		setConfiguration(delay.upper, upper);
	}

	public int getLowerDelay(Delay delay) {
		// Every key was filled at construction, so the unboxing finds a value for both delays.
		return (Integer) configuration.get(delay.lower);
	}

	public int getUpperDelay(Delay delay) {
		return (Integer) configuration.get(delay.upper);
	}

	/**
	 * Stores a value and tells the configuration listeners. The monitor reads
	 * its two settings when it starts, so changing them starts it.
	 */
	private void setConfiguration(Configuration key, Object value) {
		// The value takes effect in memory first. If storing fails, it is only logged, so the
		// value holds for this process but is not stored.
		configuration.put(key, value);
		try {
			if (value instanceof Boolean)
				settings.putBoolean(key.name(), (Boolean) value);
			else
				settings.putInt(key.name(), (Integer) value);
		} catch (Exception e) {
			Debug.log("Could not store configuration " + key, e);
		}

		ConfigurationSetting setting = new ConfigurationSetting(key, value);
		// A copy of the list, so a listener may attach another from inside the callback.
		for (ConfigurationListener listener : configurationListeners.toArray(new ConfigurationListener[0]))
			listener.onConfigurationChanged(setting);

		if (key == Configuration.SCAN_NEW_FILES || key == Configuration.SAFE_BROWSING)
			context.startService(new Intent(context, MonitorService.class));
	}

	/**
	 * Removes a threat: a file is deleted, an application is offered to the
	 * system's uninstall screen (the threat list is checked again when it is
	 * removed).
	 */
	public void removeThreat(Activity activity, Threat threat) throws ScanInProgressException {
		// Refused while scanInProgress, for single and for all threats.
		if (scanStatus.scanInProgress())
			throw new ScanInProgressException("Threats cannot be removed while a scan is in progress");

		if (threat.type == Threat.Type.Application && threat.stillExists(activity)) {
			// The application is not removed here. Its threat stays listed until verifyThreatList
			// finds it gone.
			activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
					+ threat.getApplicationInfo(activity).packageName)));
		} else if (threat.type == Threat.Type.File && threat.stillExists(activity) && !threat.getFile().delete()) {
			emit(EventListener.Event.ThreatNotRemoved, threat);
		} else {
			// Any other threat type is dropped from the list without touching the device.
			scanStatus.threatsFound.remove(threat);
			saveScanStatus();
			tracker.send(new HitBuilders.EventBuilder(Analytics.Category.Threats, Analytics.Action.Removed)
					.setLabel(threat.getAnalyticsLabel()).setValue(1).build());
			emit(EventListener.Event.ThreatRemoved, threat);
		}
	}

	public void removeAllThreats(Activity activity) throws ScanInProgressException {
		// Iterates over a copy because removeThreat removes from threatsFound. Each application
		// threat opens its own uninstall screen.
		for (Threat threat : new ArrayList<Threat>(scanStatus.threatsFound))
			removeThreat(activity, threat);
	}

	/**
	 * Drops the threats that no longer exist.
	 */
	public void verifyThreatList() {
		boolean changed = false;
		for (Threat threat : new ArrayList<Threat>(scanStatus.threatsFound)) {
			if (!threat.stillExists(context))
				changed |= scanStatus.threatsFound.remove(threat);
		}
		if (changed) {
			saveScanStatus();
			// One event with null data stands for all the dropped threats.
			emit(EventListener.Event.ThreatRemoved, null);
		}
	}

	public void scheduleScan(Reoccurrence reoccurrence) {
		try {
			SyncAdapterScheduler.scheduleTask(context, ScheduledScanTask.class, reoccurrence);
		} catch (Exception e) {
			Debug.log("Could not schedule scan", e);
		}
	}

	public void cancelScheduledScans() {
		try {
			SyncAdapterScheduler.removeTask(context, ScheduledScanTask.class);
		} catch (Exception e) {
			Debug.log("Could not cancel scheduled scans", e);
		}
	}

	/**
	 * @return the app's listener named in the ScanService's meta-data, created
	 *         once; null when the app names none
	 */
	RemoteEventListener getRemoteListener() {
		// A failed lookup leaves the field null, so the lookup is tried again on every call.
		if (remoteListener == null) {
			try {
				String name = context.getPackageManager()
						.getServiceInfo(new ComponentName(context, ScanService.class), PackageManager.GET_META_DATA)
						.metaData.getString(META_REMOTE_LISTENER);
				remoteListener = (RemoteEventListener) Class.forName(name).newInstance();
				// Called once per created listener. onDestroy makes the matching onDestroyListener
				// call.
				remoteListener.onCreateListener(context);
			} catch (Exception e) {
				Debug.log("No remote listener", e);
			}
		}
		return remoteListener;
	}

	void onDestroy() {
		if (remoteListener != null) {
			remoteListener.onDestroyListener();
			// Cleared so that a later getRemoteListener creates and initialises a new listener.
			remoteListener = null;
		}
	}

	void saveScanStatus() {
		save(CFG_SCAN_STATUS, scanStatus);
	}

	void saveDeviceAnalytics() {
		save(CFG_DEVICE_ANALYTICS, deviceAnalytics);
	}

	private void save(String key, Serializable value) {
		try {
			settings.put(key, value);
		} catch (Exception e) {
			Debug.log("Could not save " + key, e);
		}
	}

	private void send(int what) {
		// Without a connection the command is dropped without notice.
		if (service != null) {
			Message msg = Message.obtain(null, what);
			// Tells the service where to send its events and replies.
			msg.replyTo = messenger;
			try {
				service.send(msg);
			} catch (Exception e) {
				Debug.log("Could not reach the scan service", e);
			}
		}
	}

	/**
	 * Hands an event of the engine's own to the attached listeners on the main
	 * thread, as the ScanService's events arrive.
	 */
	private void emit(EventListener.Event event, Serializable data) {
		// Engine events use the service's encoding, so one handler decodes both.
		Message msg = Message.obtain(null, event.ordinal());
		if (data != null)
			msg.getData().putSerializable("data", data);
		try {
			messenger.send(msg);
		} catch (Exception e) {
			Debug.log("Could not deliver " + event, e);
		}
	}
}
