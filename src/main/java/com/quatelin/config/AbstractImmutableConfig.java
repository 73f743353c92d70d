/*
 * Read-only view of a loaded config: getElement and getElements step into nested elements by name,
 * and the typed getters read a value by name from the current element.
 */
package com.quatelin.config;

/**
 * <p>Provides basic methods for reading/writing configs.</p>
 */
public interface AbstractImmutableConfig extends AbstractConfig{
    public AbstractImmutableConfig getElement(String name) throws Exception;
    public AbstractImmutableConfig[] getElements(String name) throws Exception;
    public Object get(String name) throws Exception;
    public int getInt(String name) throws Exception;
    public long getLong(String name) throws Exception;
    public double getDouble(String name) throws Exception;
    public boolean getBoolean(String name) throws Exception;
    public String getString(String name) throws Exception;
}
