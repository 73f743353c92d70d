/*
 * Defines the callback through which the engine reports what it is doing: each notification pairs
 * one Event constant with a Serializable payload whose meaning depends on that constant.
 */
package com.quatelin.antivirus.engine.listeners;

import java.io.Serializable;

public interface EventListener {

	enum Event {

		Connected,

		Disconnected,

		DatabaseUpdateAvailable,

		DatabaseUpdateWaiting,

		DatabaseUpdated,

		NoDatabaseUpdateAvailable,

		DatabaseDetails,

		ScanPreparing,

		ScanStarted,

		ScanCanceled,

		ScanningApps,

		ScanningFiles,

		ScanUpdate,

		ScanComplete,

		ScanPaused,

		ScanResumed,

		ScanningNewFile,

		ScanningNewFileError,

		NewFileSafe,

		NewFileThreat,

		ScanningNewApp,

		ScanningNewAppError,

		NewAppSafe,

		NewAppThreat,

		PreCheckApp,

		PreCheckAppError,

		PreCheckAppSafe,

		PreCheckAppThreat,

		PreCheckNavigateAway,
		
		ScanningWebsite,
		
		ScanningWebsiteError,
		
		WebsiteSafe,
		
		WebsiteThreat,

		ThreatRemoved,

		ThreatNotRemoved

	};

	/**
	 * The data parameter is typed only as Serializable, so an implementation must know which
	 * concrete payload each event constant carries before using it.
	 */
	public void onEvent(Event event, Serializable data);
}
