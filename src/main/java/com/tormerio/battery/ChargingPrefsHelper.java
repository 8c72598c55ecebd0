/*
 * Persists two longs in the "ChargingPrefs" preference store for BatteryMonitor: the total time
 * spent charging at full level and the timestamp of the last tick at full level. Both are static
 * and kept in preferences rather than in memory, and a value of 0 stands for no recorded time.
 */
package com.tormerio.battery;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

public class ChargingPrefsHelper {

    private static final String PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY
            = "PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY";
    private static final String PREFS_LATEST_TIME_OF_CHARGING_FULL = "PREFS_LATEST_TIME_OF_CHARGING_FULL";

    public static void accumulateChargingMillis(long millis) {
        // Read then write: the new total is the stored value plus millis, starting from 0 when
        // nothing is stored.
        long totalMillis = getChargingMillis();
        totalMillis += millis;
        Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .putLong(PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY, totalMillis);
    }

    public static void resetChargingMillis() {
        Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .putLong(PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY, 0L);
    }

    public static long getChargingMillis() {
        long totalMillis = Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .getLong(PREFS_ACCUMULATE_CHARGING_MILLI_SECOND_IN_FULL_ENERGY, 0l);
        return totalMillis;
    }

    public static void setLatestFullTime(long latestFull) {
        Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .putLong(PREFS_LATEST_TIME_OF_CHARGING_FULL, latestFull);
    }

    public static long getLatestFullTime() {
        return Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .getLong(PREFS_LATEST_TIME_OF_CHARGING_FULL, 0l);
    }


    public static void clearLatestFullTime() {
        // Writing 0 rather than removing the key matches the 0 default of getLatestFullTime, which
        // BatteryMonitor treats as no timestamp.
        Preferences.getInstance(AppContext.getContext(), "ChargingPrefs")
                .putLong(PREFS_LATEST_TIME_OF_CHARGING_FULL, 0L);
    }

}
