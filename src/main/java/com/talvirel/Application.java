/*
 * Holds process-wide static state: the running application object, a lazily built antivirus
 * engine, a lazily built text-to-speech engine and two parallax managers shared by every screen.
 * The static getters use the instance stored in onCreate as their context, so they must not run
 * before the platform has created the application. Start-up sets the debug flag, installs a crash
 * logger, creates the settings singleton and then starts text-to-speech.
 */
package com.talvirel;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.sensor.ParallaxViewManager;

import java.util.Locale;
import java.util.Vector;

public class Application extends AndroidApplication {
	public static boolean hideAds = false;
	/**
	 * Two parallax layers with different factors, always started and stopped together through
	 * startParallax and stopParallax.
	 */
	public static ParallaxViewManager parallaxL1 = new ParallaxViewManager(0.25f);
	public static ParallaxViewManager parallaxL4 = new ParallaxViewManager(0.45f);
	/**
	 * Set in onCreate; every static getter passes it to the platform as context, so it is null
	 * before onCreate runs.
	 */
	private static Application instance = null;
	private static Vector<Activity> activityStack = new Vector<Activity>();
	private static AntivirusEngine antivirusEngine = null;
	private static TextToSpeech talker = null;
	/**
	 * Written only by the text-to-speech init callback, so it stays false until that callback has
	 * run, even right after getTalker returns.
	 */
	private static boolean supportsTTS = false;
	
	/**
	 * Returns the instance of the antivirus engine.
	 * 
	 * @return The AntivirusEngine object.
	 */
	public static AntivirusEngine getAntivirusEngine() {
		// The engine is created once and cached; the delays are set only on that first call, so a
		// failed setDelay is never retried.
		if (antivirusEngine == null) {
			antivirusEngine = AntivirusEngine.getInstance(instance);
			
			// A missing resource or a failing setDelay is logged and swallowed, and the engine is
			// still returned with whatever delays it already had.
			try {
				antivirusEngine.setDelay(
						AntivirusEngine.Delay.APP_SCAN_DELAY,
						instance.getResources().getInteger(R.integer.engine_app_min_delay),
						instance.getResources().getInteger(R.integer.engine_app_max_delay));
				
				antivirusEngine.setDelay(
						AntivirusEngine.Delay.FILE_SCAN_DELAY,
						instance.getResources().getInteger(R.integer.engine_file_min_delay),
						instance.getResources().getInteger(R.integer.engine_file_max_delay));
			} catch (Exception e) {
				Debug.log("Could not set engine delays");
			}
		}
		
		return antivirusEngine;
	}
	
	/**
	 * Returns the TextToSpeech engine.
	 * 
	 * @return
	 */
	public static TextToSpeech getTalker() {
		// Cached after the first call, so every caller shares one engine.
		if (talker != null) {
			return talker;
		} else {
			// TextToSpeech initializes asynchronously; onInit reports the outcome later, and
			// supportsTTS records it.
			talker = new TextToSpeech(instance, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						supportsTTS = true;
					} else {
						supportsTTS = false;
					}
				}
			});
			
			// Called right after construction, without waiting for onInit.
			talker.setLanguage(Locale.getDefault());
			return talker;
		}
	}
	
	/**
	 * Start parallax effect for all instances.
	 */
	public static void startParallax() {
		parallaxL1.start(instance);
		parallaxL4.start(instance);
	}
	
	/**
	 * Stop parallax effect for all instances.
	 */
	public static void stopParallax() {
		parallaxL1.stop();
		parallaxL4.stop();
	}
	
	@Override
	public void onCreate() {
		// Must be assigned before initialize, because getTalker inside it uses this instance as
		// its context.
		instance = this;
		initialize();
	}
	
	/**
	 * Initializes the application.
	 */
	private void initialize() {
		Debug.enabled = BuildConfig.DEBUG;
		// Installed early so that a crash in the later start-up steps is still logged.
		registerUncaughtExceptionHandler();
		Settings.setInstance(new Settings(this, Constants.CFG_SETTINGS_ID, 0));
		// Creates the engine at start-up so that initialization is under way before the first use.
		getTalker();
	}
	
	/**
	 * Registers an uncaught exception handler to log crashes before the platform's handler runs.
	 */
	private void registerUncaughtExceptionHandler() {
		// The previous handler is captured before it is replaced, so the new one can chain to it.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				// Logs, then hands the crash on to the platform's handler, which ends the process.
				Log.e("ERROR", "UNCAUGHT EXCEPTION", throwable);
				// With no previous handler, the crash is only logged.
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, throwable);
				}
			}
		});
	}
}
