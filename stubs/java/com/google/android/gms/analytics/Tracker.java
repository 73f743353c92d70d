/*
 * Stand-in for the analytics service's tracker (play-services-analytics is
 * not served here). send() accepts a hit and sends it nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> hit) {
	}
}
