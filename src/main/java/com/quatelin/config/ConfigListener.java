/*
 * Called with the key and value of each put on a Config.
 */
package com.quatelin.config;

public interface ConfigListener {
    public void notifyChange(String key, Object value);
}
