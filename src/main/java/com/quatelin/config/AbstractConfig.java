package com.quatelin.config;

import java.net.URL;

/**
 * <p>Provides basic methods for reading/writing configs.</p>
 */
public interface AbstractConfig {
    /**
     * <p>Reads a config from an URL.</p>
     * @param name URL.
     * @throws Exception
     */
    public void load(URL name) throws Exception;
}
