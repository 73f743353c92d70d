/*
 * Turns antivirus engine events into status-bar notifications, pop-up activities and spoken
 * messages. A ScanStarted event creates a NotificationThread. When system notifications are
 * enabled, that thread polls the shared engine.scanStatus to update a progress notification until
 * ScanComplete or ScanCanceled sets its stop flag, and then posts the result. Threat events show a
 * notification, may open ThreatDetectedActivity and speak a warning. onCreateListener must run
 * before any event, since it sets the context, engine and speech engine that the handlers use.
 */
package com.talvirel.listeners;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.antivirus.engine.listeners.RemoteEventListener;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.talvirel.Application;
import com.talvirel.Constants;
import com.talvirel.DeviceNotification;
import com.talvirel.R;
import com.talvirel.activities.ThreatDetectedActivity;

import java.io.Serializable;
import java.util.Locale;

public class RemoteEngineListener implements RemoteEventListener {
	private final static int NO_ID = -1;
	/**
	 * Scheduled and manual scans post under separate ids, so each progress notification is
	 * replaced in place and the final one overwrites it.
	 */
	private final static int ID_SCAN = 67683;
	private final static int ID_SCHEDULED_SCAN = 26738;	
	private final static int NOTIFICATION_UPDATE_INTERVAL = 500;	
	
	/**
	 * supportsTTS stays false until the asynchronous onInit reports SUCCESS, and until then say()
	 * skips speaking.
	 */
	private TextToSpeech talker = null;
	private boolean supportsTTS = false;
	private Context context = null;
	private NotificationCompat.Builder notification = null;
	private AntivirusEngine engine = null;
	private boolean wasCanceled = false;
	private NotificationThread notificationThread = null;
	
	public RemoteEngineListener() {
	}

	@Override
	public void onCreateListener(Context context) {
		this.context = context;
		engine = Application.getAntivirusEngine();
		
		talker = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				supportsTTS = status == TextToSpeech.SUCCESS;
      }
    });
			
		talker.setLanguage(Locale.getDefault());
	}

	@Override
	public void onDestroyListener() {
		if (talker != null)
			talker.shutdown();		
	}

	@Override
	public void onStartListener() {
	}

	@Override
	public void onStopListener() {
	}

	@Override
	public void onEvent(EventListener.Event event, Serializable data) {
		switch(event) {
			case ScanStarted:
				wasCanceled = false;
				// The thread is created even when system notifications are off, so that the
				// completion events can always set its stop flag; in that case it is never started
				// and posts nothing.
				notificationThread = new NotificationThread();
				if (Settings.getInstance().getBoolean(Constants.CFG_SYSTEM_NOTIFICATIONS, true))
					notificationThread.start();
				break;
			case ScanComplete:
				// Relies on a prior ScanStarted having created notificationThread; setting stop
				// ends the polling loop after its current sleep, and the thread then posts the
				// completion notification.
				voiceNotification(engine.scanStatus, false);
				notificationThread.stop = true;
				break;
			case ScanCanceled:
				// Set before stop so that the thread, which reads it after its loop, posts the
				// canceled text.
				wasCanceled = true;
				voiceNotification(engine.scanStatus, true);
				notificationThread.stop = true;
				break;
			case NewAppSafe:
				// For this event the data is a package name; the app's info is wrapped in a Threat
				// for the notification, and a package that cannot be found is only logged.
				if (data != null && data instanceof String) {
					try {
						PackageManager pm = context.getPackageManager();
						ApplicationInfo info = pm.getApplicationInfo((String) data, 0);
						Threat threat = new Threat(info);
						DeviceNotification.showNotification(context, DeviceNotification.Type.Safe, threat);
					} catch (Exception e) {
						Debug.log("Problem finding new app package name", e);
					}
				}
				break;
			case NewFileThreat:
				if (data != null && data instanceof Threat) {
					DeviceNotification.showNotification(context, DeviceNotification.Type.Threat, (Threat) data);
					if (Settings.getInstance().getBoolean(Constants.CFG_THREAT_POPUP, true)) {
						Intent intent = new Intent(context, ThreatDetectedActivity.class);
						intent.putExtra("threat", (Threat) data);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					
					say(context.getString(R.string.ttsNewAppThreatDetected));
				}
				break;
			case NewAppThreat:
				if (data != null && data instanceof Threat) {
					Threat threat = ((Threat) data);
					DeviceNotification.showNotification(context, DeviceNotification.Type.Threat, threat);
					if (Settings.getInstance().getBoolean(Constants.CFG_THREAT_POPUP, true)) {
						Intent intent = new Intent(context, ThreatDetectedActivity.class);
						intent.putExtra("threat", threat);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					
					say(context.getString(R.string.ttsNewAppThreatDetected));
				}
				break;
		}		
	}

	private void say(String say) {
		// Speaks only when voice notifications are enabled and speech has initialised; REP_NAME in
		// the text is replaced with the stored user name, or removed when none is set.
		if (Settings.getInstance().getBoolean(Constants.CFG_VOICE_NOTIFICATIONS, true) && supportsTTS) {
			String name = Settings.getInstance().getString(Constants.CFG_MY_NAME, "");
			if (name == null)	name = "";
			say = say.replaceAll(Constants.REP_NAME, name);
			
			// QUEUE_FLUSH drops any message still being spoken; API 21 and later use the
			// four-argument speak, older releases the three-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				talker.speak(say, TextToSpeech.QUEUE_FLUSH, null, null);
			else
				talker.speak(say, TextToSpeech.QUEUE_FLUSH, null);
		}
	}	
	
	private void voiceNotification(ScanStatus ss, boolean wasCanceled) {
		String ttsScanComplete = context.getString(R.string.ttsScanComplete);
		
		if (ss.type == ScanStatus.Type.SCHEDULED)
			ttsScanComplete = context.getString(R.string.ttsAutoScanComplete);				
		
		// If canceled use a different announcement, for scheduled scans too
		if (wasCanceled)
			ttsScanComplete = context.getString(R.string.ttsScanCanceled);
		
		if (ss.threatsFound.size() == 0) {
			say(ttsScanComplete + " " + context.getString(R.string.ttsNoThreats));			
		} else if (ss.threatsFound.size() == 1) {
			say(ttsScanComplete + " " + context.getString(R.string.ttsOneThreat));
		} else {
			// With several threats REP_NUM_THREATS is replaced by the count, so 4 threats inserts
			// "4".
			say(ttsScanComplete + " " + context.getString(R.string.ttsMultipleThreats).replaceAll(Constants.REP_NUM_THREATS, Integer.toString(ss.threatsFound.size())));
		}		
	}
	
	private void updateNotification(ScanStatus ss) {
		NotificationManager nm;
		String text = null;
		int id_scan;
		
		if (ss.type == ScanStatus.Type.SCHEDULED) id_scan = ID_SCHEDULED_SCAN; else id_scan = ID_SCAN;

		// The builder is made once per scan with its title and reused on every later poll;
		// updateNotificationDone resets it to null for the next scan.
		if (notification == null) {
			text = context.getString(R.string.scanInProgress);
			if (ss.type == ScanStatus.Type.SCHEDULED) text = context.getString(R.string.scheduledScanRunning);
			
			notification = DeviceNotification.getScanNotification(context, text, true);
		}

		// Update notification
		notification.setProgress(100, (int) (ss.getTotalScanPercent() * 100), false);
		// Progress is the total scan percent times 100, truncated to an int out of a maximum of
		// 100, so 0.427 becomes 42.
		nm = DeviceNotification.getNotificationManager(context);
		nm.notify(id_scan, notification.build());
	}
	
	private void updateNotificationDone(ScanStatus ss, boolean wasCanceled) {
		String text = null;
		int id_scan;
		
		if (ss.type == ScanStatus.Type.SCHEDULED) {
			text = context.getString(R.string.notificationAutoScanComplete);
		} else {
			text = context.getString(R.string.notificationScanComplete);
		}

		// Cancellation overrides the scheduled or manual completion text; the threat-count suffix
		// follows, built as in voiceNotification.
		if (wasCanceled) text = context.getString(R.string.notificationScanCanceled);
		
		if (ss.threatsFound.size() == 0) {
			text += " - " + context.getString(R.string.notificationNoThreats);
		} else if (ss.threatsFound.size() == 1) {
			text += " - " + context.getString(R.string.notificationThreatFound);
		} else {
			text += " - " + context.getString(R.string.notificationThreatsFound).replaceAll(Constants.REP_NUM_THREATS, Integer.toString(ss.threatsFound.size()));
		}
		
		if (ss.type == ScanStatus.Type.SCHEDULED) id_scan = ID_SCHEDULED_SCAN; else id_scan = ID_SCAN;
		notification = null;
		
		NotificationManager nm = DeviceNotification.getNotificationManager(context);		
		// Posted under the same id as the progress notification, so it replaces it; the builder is
		// requested with false where the progress one passed true.
		nm.notify(id_scan, DeviceNotification.getScanNotification(context, text, false).build());	
	}	
	
	@Override
	public SystemNotification getSystemNotification() {
		return null;
	}
	
	/**
	 * Polls every NOTIFICATION_UPDATE_INTERVAL (500 ms) until onEvent sets stop, then posts one
	 * completion notification.
	 */
	private class NotificationThread extends Thread {
		public boolean stop = false;
		
		@Override
		public void run() {
			while (!stop) {
				updateNotification(engine.scanStatus);
				try { Thread.sleep(NOTIFICATION_UPDATE_INTERVAL); } catch (Exception e) {};
			}
			
			updateNotificationDone(engine.scanStatus, wasCanceled);
		}
	}
}
