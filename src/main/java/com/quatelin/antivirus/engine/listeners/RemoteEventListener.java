/*
 * Adds lifecycle hooks to the event callback so a listener can be created with a Context, then
 * started, stopped and destroyed, and can expose a system notification.
 */
package com.quatelin.antivirus.engine.listeners;

import android.app.Notification;
import android.content.Context;

public interface RemoteEventListener extends EventListener {

	/**
	 * Mutable holder for a notification and its id, which default to null and 0.
	 */
	public static class SystemNotification {

		public int notificationId = 0;
		public Notification notification = null;

	}

	public SystemNotification getSystemNotification();

	public void onCreateListener(Context context);

	public void onStartListener();

	public void onStopListener();

	public void onDestroyListener();

}
