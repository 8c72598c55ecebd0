/*
 * Reads and writes the user's charging-screen switch, stored as PREFS_CHARGING_MODULE in
 * ChargingPrefs, and starts or stops ChargingScreenManager to match it.
 */
package com.ralrilin.booster.alarm;

import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;

public class ChargingModuleManager {

    public static void setChargingModuleEnabled(boolean enabled) {
        // Writes the preference, starts or stops the screen and tells the switches, only when the value changes.
        if (enabled != isChargingModuleEnabled()) {
            Preferences.getInstance(MBApplication.getContext(), "ChargingPrefs").putBoolean("PREFS_CHARGING_MODULE", enabled);
            if (enabled) {
                ChargingScreenManager.getInstance().start();
            } else {
                ChargingScreenManager.getInstance().stop();
            }
            MBApplication.sessionTracker.sendNotification("CHARGING_BOOST_OPENED", enabled);
        }
    }

    public static boolean isChargingModuleEnabled() {
        // While no value is stored, the ChargeLockerEnable remote config value decides.
        return Preferences.getInstance(MBApplication.getContext(), "ChargingPrefs").getBoolean("PREFS_CHARGING_MODULE", HSConfig.getBoolean(true, "Application", "ChargeLocker", "ChargeLockerEnable"));
    }
}
