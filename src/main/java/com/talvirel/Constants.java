/*
 * Shared compile-time values: permission request codes, animation and delay durations, keys into
 * the settings store, the settings file id, placeholder tokens, build flavor names and package ids
 * for store links. Durations passed to postDelayed are milliseconds.
 */
package com.talvirel;

public class Constants {
	public static final boolean DEBUG = false;
	/**
	 * The two request codes differ, so permission results can be told apart by code.
	 */
	public static final int PERMISSIONS_REQUEST_RUN_SCAN_ID = 201;
	public static final int REQUEST_READ_EXTERNAL_STORAGE = 134;
	/**
	 * Utils.changeText waits this long (750 ms) before starting a delayed text change.
	 */
	public static final int TRANSITION_DURATION = 750;
	public static final int CANCEL_DELAY = 3000;
	public static final int SPLASH_DELAY = 5000;
	public static final int BACKGROUND_FADE_DURATION = 2000;
	
	/**
	 * Passed to Settings in Application.initialize as the store id.
	 */
	public static final String CFG_SETTINGS_ID = "TalviRel";
	/**
	 * The CFG_ keys below name entries in that settings store; for example, DeviceNotification
	 * reads CFG_SYSTEM_NOTIFICATIONS with a default of true.
	 */
	public static final String CFG_SPLASH_SHOWN = "splashShown";
	public static final String CFG_FREQUENCY_INDEX = "autoScanIndex";
	public static final String CFG_VOICE_NOTIFICATIONS = "voiceNotifications";
	public static final String CFG_PARALLAX = "parallaxEffect";
	public static final String CFG_SYSTEM_NOTIFICATIONS = "systemNotifications";
	public static final String CFG_MY_NAME = "myName";
	public static final String CFG_THREAT_POPUP = "threatDetectedPopup";
	
	public static final int FADE_DURATION = 150;
	public static final int PAGER_DARKEN = 150;
	/**
	 * Used by Utils as the CustomDialog id for both of its popups.
	 */
	public static final int ID_NOTIFICATION = 8725;
	public static final float ICON_BASE_ALPHA = 0.2f;
	
	public static final String REP_NAME = "::NAME::";
	public static final String REP_NUM_THREATS = "::NUM::";
	public static final String FACEBOOK_PAGE = "Max-Security-1784024561866067";

	public static final String FLAVOR_PRO = "pro";
	/**
	 * Matches BuildConfig.FLAVOR in this build.
	 */
	public static final String FLAVOR_FULL = "fullV1";
	public static final String FLAVOR_LITE = "liteV2";
	
	public static final String FULL_URI = "and.anti";
	public static final String PRO_URI = "com.lab4apps.antivirus.paid";
	public static final String MARKET_URI_BASE = "market://details?id=";
}
