/*
 * Callback contract for battery state changes. Two nested enums turn BatteryManager int codes into
 * typed values: ChargerType.valueOf recognises the AC and USB plug codes, and Health.valueOf
 * recognises six health codes. Any code not listed maps to NONE or UNKNOWN rather than throwing.
 */
package com.quatelin.mobile.listeners;

import android.os.BatteryManager;

public interface BatteryInfoListener
{
    public void onChargerConnected(ChargerType type);
    public void onChargerDisconnected(ChargerType type);

    /**
     * The level is a percentage; minutesLeft estimates the minutes until the battery is empty, or
     * full while charging, and is -1 while no estimate is known.
     */
    public void onBatteryLevelChanged(int level, int minutesLeft);
    public void onVoltageChange(int voltage);
    public void onTemperatureChange(double temperature);
    public void onTechnologyChange(String technology);
    public void onHealthChange(Health health);

    /**
     * Enums nested in an interface are implicitly public and static.
     */
    static enum ChargerType
    {
        NONE, AC, USB;

        /**
         * Overloads the compiler-generated valueOf(String), so both forms exist; this one takes
         * the BatteryManager plugged code.
         */
        public static ChargerType valueOf(final int value)
        {
            ChargerType chargerType;

            switch (value)
            {
                case BatteryManager.BATTERY_PLUGGED_AC :
                    chargerType = ChargerType.AC;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB :
                    chargerType = ChargerType.USB;
                    break;
                // Unplugged and any other plug code, such as wireless, all become NONE, so callers
                // cannot tell them apart.
                default :
                    chargerType = ChargerType.NONE;
                    break;
            }

            return chargerType;
        }
    };

    static enum Health
    {
        COLD, DEAD, GOOD, OVERHEAT, OVER_VOLTAGE, UNKNOWN, UNSPECIFIED_FAILURE;

        /**
         * Overloads the generated valueOf(String) and takes a BatteryManager health code.
         */
        public static Health valueOf(final int value)
        {
            Health health;

            switch (value)
            {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    health = Health.COLD;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    health = Health.DEAD;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    health = Health.GOOD;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    health = Health.OVER_VOLTAGE;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    health = Health.OVERHEAT;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    health = Health.UNSPECIFIED_FAILURE;
                    break;
                // BATTERY_HEALTH_UNKNOWN and any code not listed above both end up as UNKNOWN.
                default:
                    health = Health.UNKNOWN;
                    break;
            }

            return health;
        }
    };
}
