/*
 * Builds and posts status-bar notifications: one per detected threat, plus a builder for showing
 * scan progress. Both kinds share the app title, small icon, accent color and a content intent
 * that opens MainActivity with its parent back stack. The notification manager is fetched once and
 * cached statically. showNotification is synchronized and does nothing when the threat is null or
 * the user has turned off system notifications (default on). Threat notifications use the display
 * name as their tag with id 0, so a later notification for the same name replaces the earlier one.
 */
package com.talvirel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.res.ResourcesCompat;

import com.quatelin.antivirus.engine.Threat;
import com.quatelin.mobile.config.Settings;
import com.talvirel.activities.MainActivity;

import java.text.SimpleDateFormat;

/**
 * This class provides methods for displaying notifications to the user via the device
 * Notification Center.
 */
public class DeviceNotification {
	/**
	 * Only Safe is tested, and only for application threats; every other value gets the threat
	 * text. File threats get the file-threat text whatever the type.
	 */
	public static enum Type {
		Threat, Safe, AutoScanningStart, AutoScanningEnd
	}
	
	/**
	 * Compared with the lower-cased path, so ".ZIP" also matches.
	 */
	private static final String ZIP_XTN = ".zip";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	
	/**
	 * Filled from the first context passed in and reused for all later calls.
	 */
	private static NotificationManager notificationManager = null;
	
	/**
	 * Shows a notification in the device Notification Center for the given threat.
	 * 
	 * @param context
	 * @param type
	 * @param threat
	 */
	public synchronized static void showNotification(Context context, Type type, Threat threat) {
		// Settings must already exist, which Application.initialize ensures at start-up.
		if (threat != null && Settings.getInstance().getBoolean(Constants.CFG_SYSTEM_NOTIFICATIONS, true)) {
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	        builder.setContentTitle(context.getString(R.string.appName));
	        builder.setSmallIcon(R.drawable.maxs_icon_white);
	        builder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.notificationBackground, null));
	        String name;
	        
	        // Application threats are named by their app label, all others by absolute path; the
	        // name also becomes the notification tag.
	        if (threat.type == Threat.Type.Application) {
	        	// Outside the try below, so a failure to load the label propagates to the caller.
	        	name = threat.getApplicationInfo(context).loadLabel(context.getPackageManager()).toString();
	        }
	        else {
	        	name = threat.getFile().getAbsolutePath();
	        }
	        
	        // The switch has no default, so a threat type other than Application or File gets no
	        // content text or large icon.
	        switch (threat.type) {
	        	case Application:
	        		// Any failure is swallowed, for example a ClassCastException when the icon is
	        		// not a BitmapDrawable; the content text set before it remains and the
	        		// notification is posted without a large icon.
	        		try {
	        			if (type == Type.Safe) {
			        		builder.setContentText(context.getString(R.string.notificationAppSafeTitle) + " - " + name);
	        			} else {
	        				builder.setContentText(context.getString(R.string.notificationAppThreatTitle) + " - " + name);
	        			}
	        			builder.setLargeIcon(((BitmapDrawable)threat.getApplicationInfo(context).loadIcon(context.getPackageManager())).getBitmap());
	        		} catch (Exception e) {}
	        		break;
	        	case File:
	        		builder.setContentText(context.getString(R.string.notificationFileThreatTitle) + " - " + name);
	        		
	        		// For example "/sdcard/Backup.ZIP" lower-cases to end with ".zip" and gets the
	        		// zip icon; any other file gets the generic file icon.
	        		if (threat.getFile().getAbsolutePath().toLowerCase().endsWith(DeviceNotification.ZIP_XTN)) {
	        			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.zip));
	        		} else {
	        			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.file));
	        		}
	        }

	        builder.setContentIntent(getPendingIntent(context));
			// Tag plus id 0 identifies the notification, so repeat threats with the same name
			// update one entry rather than adding new ones.
			getNotificationManager(context).notify(name, 0, builder.build());
		}
	}
	
	/**
	 * Returns a notification builder for displaying the status of the current scan to the user.
	 * 
	 * @param context
	 * @param msg
	 * @param ongoing
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static NotificationCompat.Builder getScanNotification(Context context, String msg, boolean ongoing) {
		// Returned unbuilt so the caller can change the text and post it with its own id; an
		// ongoing notification cannot be swiped away.
		NotificationCompat.Builder scanBuilder = new NotificationCompat.Builder(context);
        scanBuilder.setContentTitle(context.getString(R.string.appName));
        scanBuilder.setSmallIcon(R.drawable.maxs_icon_white);
        scanBuilder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.notificationBackground, null));
        scanBuilder.setOngoing(ongoing);
        scanBuilder.setContentIntent(getPendingIntent(context));
        scanBuilder.setContentText(msg);
        return scanBuilder;
	}
	
	/**
	 * Returns the notification manager used to create notifications.
	 * 
	 * @param context
	 * @return
	 */
	public static NotificationManager getNotificationManager(Context context) {
		// Not synchronized itself; concurrent first calls would each fetch the same system
		// service.
		if (notificationManager == null) {
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		return notificationManager;
	}
	
	/**
	 * Returns the pending intent to make the notification clickable.
	 * 
	 * @param context
	 * @return
	 */
	private static PendingIntent getPendingIntent(Context context) {
		// Create pending intent and wrap our intent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    // Adds MainActivity's declared parents to the stack, so Back from the opened screen walks
	    // through them.
	    stackBuilder.addParentStack(MainActivity.class);
	    stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
	    
	    // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
	    // PendingIntent, each refreshed with the latest intent.
	    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
