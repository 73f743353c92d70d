/*
 * Turns Android battery-changed broadcasts into calls on the registered BatteryInfoListeners.
 * onReceive reads the plugged, level, health, voltage, temperature and technology extras in that
 * order. Each value goes to a notify method that compares it with the state stored in this object
 * to decide whether to call the listeners. requestAllNotifications reads the current battery
 * intent on demand and sets forceNotifications so that every present field is reported. The level
 * is scaled to a percentage and paired with a minutes estimate based on time since the last level
 * change.
 */
package com.quatelin.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.quatelin.mobile.listeners.BatteryInfoListener;
import com.quatelin.mobile.listeners.BatteryInfoListener.ChargerType;
import com.quatelin.mobile.listeners.BatteryInfoListener.Health;

import java.util.Date;
import java.util.Vector;

public class BatteryInfoReceiver extends BroadcastReceiver {

    private static final IntentFilter filter = new IntentFilter(
            Intent.ACTION_BATTERY_CHANGED);

    private Vector<BatteryInfoListener> listeners = new Vector<BatteryInfoListener>();
    private int currentLevel = -1;
    private int minutesLeft = -1;
    private BatteryInfoListener.ChargerType chargerConnected = null;
    private BatteryInfoListener.Health currentHealth = null;
    private int currentVoltage = 0;
    private int currentTemp = 0;
    private String currentTech = null;
    private boolean registered = false;
    private boolean forceNotifications = false;
    private Date lastDischargeTime = null;

    /**
     * Requests all notifications. Useful when application needs all the battery
     * information available at a moments notice.
     * 
     * @param context
     *            the context for which to retrieve the battery info
     */
    public void requestAllNotifications(final Context context) {
        forceNotifications = true;
        // A null receiver returns the current sticky battery intent without registering; the flag
        // is cleared again once the synchronous onReceive call returns.
        onReceive(context, context.registerReceiver(null, filter));
        forceNotifications = false;
    }

    public void registerSelf(final Context context) {
        // The flag keeps the receiver from being registered twice or unregistered when not
        // registered.
        if (!registered) {
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregisterSelf(final Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public void addListener(final BatteryInfoListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(final BatteryInfoListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With no listeners the broadcast is ignored entirely, so stored state is not updated
        // either.
        if (intent.getAction() == null
                || !intent.getAction()
                        .equals(Intent.ACTION_BATTERY_CHANGED)
                || listeners.size() == 0)
            return;

        final Bundle extras = intent.getExtras();

        ChargerType chargerType = null;
        // Snapshot taken before the notify calls below change chargerConnected; the level branch
        // uses it to tell whether this broadcast changed the charger.
        final ChargerType chargerBefore = chargerConnected;

        if (extras.containsKey("plugged")) {
            try {
                // If the lookup fails, chargerType stays null; null is not NONE, so it takes the
                // connected branch.
                chargerType = ChargerType.valueOf(extras.getInt("plugged"));
            } catch (final Exception e) {
                Log.w("WARNING", "Could not determine battery charger type");
            }

            if (chargerType == ChargerType.NONE) {
                notifyChargerDisconnected(chargerType);
            } else {
                notifyChargerConnected(chargerType);
            }
        }

        if (extras.containsKey("level")) {
            int level = intent.getIntExtra("level", -1);
            final int scale = intent.getIntExtra("scale", -1);
            // -1 means no estimate and is kept unless a branch below sets a value.
            int mins = -1;

            if (level >= 0 && scale > 0) {
                // For example, level 45 on scale 50 becomes 90; without a positive scale the raw
                // level is kept.
                level = (level * 100) / scale;
            }

            // The first reading only starts the clock, so it has no estimate.
            if (lastDischargeTime == null) {
                lastDischargeTime = new Date();
            }
            else if (level != currentLevel) {
                if ((chargerType == null || chargerType == ChargerType.NONE)
                    && level < currentLevel) 
                {
                    // Elapsed milliseconds times the remaining percent over 60000: ten minutes
                    // (600000 ms) since the last change at level 80 gives 800.
                    mins = (int)(((new Date()).getTime() - lastDischargeTime.getTime()) * (long)level / 60000l);
                }
                else if (chargerType != null 
                    && chargerType != ChargerType.NONE && level > currentLevel) {
                    // Charging uses the missing percent instead: ten minutes at level 80 gives
                    // 600000 × 20 / 60000 = 200.
                    mins = (int)(((new Date()).getTime() - lastDischargeTime.getTime()) * (long)(100 - level) / 60000l);
                }

                // The clock restarts on every level change, even one where neither branch set an
                // estimate.
                lastDischargeTime = new Date();
            }
            else if (chargerConnected == chargerBefore) {
                // Same level and same charger: the estimate stands.
                mins = minutesLeft;
            }

            notifyLevel(level, mins);
        }

        if (extras.containsKey("health")) {
            Health health = null;

            try {
                health = Health.valueOf(extras.getInt("health"));
            } catch (final Exception e) {
                Log.w("WARNING", "Could not determine health code");
            }

            notifyHealthChange(health);
        }

        if (extras.containsKey("voltage")) {
            notifyVoltageChange(extras.getInt("voltage"));
        }

        if (extras.containsKey("temperature")) {
            notifyTemperatureChange(extras.getInt("temperature"));
        }

        if (extras.containsKey("technology")) {
            notifyTechnologyChange(extras.getString("technology"));
        }
    }

    private void notifyLevel(final int level, final int minutes) {
        // A report is skipped only when both level and minutes are unchanged, so an estimate
        // dropping to -1 is still reported.
        if (!forceNotifications
                && (level == currentLevel && minutesLeft == minutes)) {
            return;
        }

        currentLevel = level;
        minutesLeft = minutes;

        for (final BatteryInfoListener L : listeners) {
            L.onBatteryLevelChanged(level, minutesLeft);
        }
    }

    private void notifyChargerConnected(final ChargerType charger) {
        // Skipped only when the same non-null charger type is already stored.
        if (!forceNotifications && (chargerConnected != null && 
                chargerConnected == charger)) {
            return;
        }

        chargerConnected = charger;

        for (final BatteryInfoListener L : listeners) {
            L.onChargerConnected(chargerConnected);
        }
    }

    private void notifyChargerDisconnected(final ChargerType charger) {
        // A disconnect is reported only after a connect was recorded; the stored value becomes
        // null, while listeners receive the type passed in.
        if (!forceNotifications && chargerConnected == null) {
            return;
        }

        chargerConnected = null;

        for (final BatteryInfoListener L : listeners) {
            L.onChargerDisconnected(charger);
        }
    }

    private void notifyHealthChange(final Health health) {
        // A null health is never treated as unchanged, so a failed lookup notifies every time.
        if (!forceNotifications && (currentHealth != null && 
                currentHealth == health)) {
            return;
        }

        currentHealth = health;

        for (final BatteryInfoListener L : listeners) {
            L.onHealthChange(health);
        }
    }

    private void notifyVoltageChange(final int volts) {
        // Stored voltage starts at 0, so a first reading of 0 is reported only when forced.
        if (!forceNotifications && currentVoltage == volts) {
            return;
        }

        currentVoltage = volts;

        for (final BatteryInfoListener L : listeners) {
            L.onVoltageChange(volts);
        }
    }

    private void notifyTemperatureChange(final int temp) {
        if (!forceNotifications && currentTemp == temp) {
            return;
        }

        // For example, a raw 315 is reported as 31.5.
        currentTemp = temp;

        for (final BatteryInfoListener L : listeners) {
            // temperature is reported in tenths of a degree C
            L.onTemperatureChange(currentTemp * .1);
        }
    }

    private void notifyTechnologyChange(final String tech) {
        // A null technology string never matches, so it is reported every time.
        if (!forceNotifications && (currentTech != null && 
                currentTech.equals(tech))) {
            return;
        }

        currentTech = tech;

        for (final BatteryInfoListener L : listeners) {
            L.onTechnologyChange(tech);
        }
    }
}
