package com.quatelin.mobile.metrics;

import com.quatelin.metrics.MetricLocker;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;

import java.util.Map;

/**
 * This adds auto save capability to the metricLocker so that way when the values
 * are updated we can store the values in a persistence file.
 *
 * <pre>
 * {@code
 * AutoSaveMetricLocker metrics = new AutoSaveMetricLocker();
 * metrics.enableAutoSave(settings, key);
 * }
 * </pre>
 */
public class AutoSaveMetricLocker extends MetricLocker
{
    /**
     * Transient so that saving the locker through settings doesn't try to store the settings
     * object or the key inside itself.
     */
    private transient Settings  settings = null;
    private transient String    key      = null;

    public AutoSaveMetricLocker()
    {
        // Nothing here
    }

    /**
     * Enables auto save
     *
     * @param settings The settings object to use to store the metric locker
     * @param key The key to use to store the metric locker
     */
    public void enableAutoSave(final Settings settings, final String key)
    {
        this.settings = settings;
        this.key = key;
    }

    /**
     * Disables auto save such that the settings object is set to null
     */
    public void disableAutoSave()
    {
        // Only settings is cleared; that alone stops saves, because save needs both settings and
        // the key.
        this.settings = null;
    }

    @Override
    public Integer increment(String s)
    {
        // Saving sits in finally, so it runs even when the parent operation throws.
        try
        {
            return super.increment(s);
        }
        finally
        {
            save();
        }
    }

    @Override
    public Integer decrement(String s)
    {
        try
        {
            return super.decrement(s);
        }
        finally
        {
            save();
        }
    }

    @Override
    public Integer put(String key, Integer value)
    {
        try
        {
            return super.put(key, value);
        }
        finally
        {
            save();
        }
    }

    @Override
    public void putAll(final Map<? extends String, ? extends Integer> map)
    {
        // Unlike the other mutators, this one skips the save if super.putAll throws.
        super.putAll(map);
        save();
    }

    public Integer remove(final String key)
    {
        try
        {
            return super.remove(key);
        }
        finally
        {
            save();
        }
    }

    /**
     * Saves the metric locker to the persistent file
     */
    private synchronized void save()
    {
        if (this.settings != null && this.key != null)
        {
            try
            {
                this.settings.put(this.key, this);
            }
            catch (Exception e)
            {
                Debug.log("Problem saving metric locker", e);
            }
        }
    }
}
