package com.quatelin.antivirus.engine;

/**
 * Notified when an engine configuration setting changes.
 */
public interface ConfigurationListener {

  void onConfigurationChanged( AntivirusEngine.ConfigurationSetting setting );
}
