/*
 * Accessibility service that reads which app the com.android.vending details screen shows and asks
 * the engine to pre-check it. On each relevant event it builds a descriptor from the title and
 * creator views of the active window. A descriptor that differs from the last one triggers one
 * pre-check. When no descriptor is found after one was seen, the remembered app is cleared and the
 * engine is told once that the user navigated away.
 */
package com.quatelin.antivirus.engine.services;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.application.ApplicationDescriptor;
import com.quatelin.mobile.debug.Debug;

import java.util.List;

public class PreCheckService extends AccessibilityService {

	private AntivirusEngine engine = null;

	private ApplicationDescriptor lastProcessedApp = null;

	private ApplicationDescriptor lastRoundApp = null;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		// Content-change events are handled only for com.android.vending; every other event type
		// passes whatever its package.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
				&& !"com.android.vending".equals(event.getPackageName())) {
			return;
		}

		if (engine.isEnabled(AntivirusEngine.Configuration.PRE_CHECK_APPS)) {
			ApplicationDescriptor applicationDescriptor = getApp(event);

			// A non-null lastRoundApp means a details screen was seen, so navigating away is
			// reported only once until another app appears.
			if (applicationDescriptor == null && lastRoundApp != null) {
				lastRoundApp = null;
				lastProcessedApp = null;
				engine.notifyPreCheckNavigateAway();

			} else if (applicationDescriptor != null
					&& !applicationDescriptor.equals(lastProcessedApp)) {

				// The app is remembered before the pre-check, so later events for the same app,
				// even after a failed check, do not start it again.
				lastRoundApp = applicationDescriptor;
				lastProcessedApp = applicationDescriptor;
				try {
					engine.preCheckApp(applicationDescriptor);
				} catch (Exception e) {
					Debug.log(e);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		engine = AntivirusEngine.getInstance(this);
	}

	@Override
	public void onInterrupt() {
		// do nothing
	}

	/**
	 * Logs the resource ids of the source node's siblings, or of its own children when it has no
	 * parent, showing which view ids a screen exposes.
	 */
	private void listIds(AccessibilityEvent event) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;

		AccessibilityNodeInfo source = event.getSource();
		if (source == null) {
			return;
		}

		AccessibilityNodeInfo info = source.getParent();
		if (info == null) {
			info = source;
		}

		for (int i = 0; i < info.getChildCount(); i++) {
			AccessibilityNodeInfo child = info.getChild(i);

			if (child != null) {
				Debug.log("View id: " + child.getViewIdResourceName());
			}
		}

	}

	/**
	 * Builds a descriptor from the Play Store title and creator views; returns null below Jelly
	 * Bean MR2, with no active window, or when either view is absent or has no text.
	 */
	private ApplicationDescriptor getApp(AccessibilityEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return null;

		AccessibilityNodeInfo nodeInfo = this.getRootInActiveWindow();
		if (nodeInfo == null) {
			return null;
		}
		ApplicationDescriptor newDescriptor = null;
		List<AccessibilityNodeInfo> titleNode = nodeInfo
				.findAccessibilityNodeInfosByViewId("com.android.vending:id/title_title");
		List<AccessibilityNodeInfo> creatorNode = nodeInfo
				.findAccessibilityNodeInfosByViewId("com.android.vending:id/title_creator");

		// Only the first match for each view id is used.
		if (titleNode.size() != 0 && creatorNode.size() != 0 && titleNode.get(0).getText() != null
				&& creatorNode.get(0).getText() != null) {
			newDescriptor = new ApplicationDescriptor(null, titleNode.get(0)
					.getText().toString(), creatorNode.get(0).getText()
					.toString());
		}

		return newDescriptor;

	}
}
