/*
 * Singleton store for battery-module settings, built on BasePreferences under the names
 * "BatteryPrefs" and "BatteryModule". It assembles the packages to optimize from candidates,
 * running apps and top apps, then subtracts the white, recommended and fixed lists and adds the
 * fixed white list. Exclude-list edits are forwarded to the session tracker only when the base
 * class reports a change. Two alert-show counters are kept side by side: both rise together on
 * each alert, but only the save-mode one is cleared together with the optimize click count.
 */
package com.ralrilin.booster.boost.battery;

import com.tormerio.clean.utils.CleanUtils;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.BasePreferences;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.utils.AppUtils;

import java.util.List;

public class BatteryPrefs extends BasePreferences {

    private static BatteryPrefs instance;
    /**
     * Synchronized so that concurrent first calls create only one instance. The names passed here
     * select the stored preferences file used by every getter below.
     */
    public static synchronized BatteryPrefs getInstance() {
        if (instance == null) {
            instance = new BatteryPrefs("BatteryPrefs", "BatteryModule");
        }
        return instance;
    }

    private BatteryPrefs(String prefsName, String moduleName) {
        super(prefsName, moduleName);
    }


    /**
     * Candidate apps minus the white, recommended and fixed lists, plus the fixed white list.
     */
    public List<String> getAppsToOptimize() {
        List<String> result = getCandidateList();

        List<BoostItemData> data = AppUtils.getRunningApps();
        for (BoostItemData item : data) {
            String pkgName = item.getPackageName();
            // A running app is added only when it is not excluded and CleanUtils reports it
            // cleanable. Top apps below skip the cleanable check and only test the exclude list.
            if (!getExcludedApps().contains(pkgName) && CleanUtils.isCleanable(pkgName)) {
                result.add(pkgName);
            }
        }

        List<String> topApps = AppUtils.getTopApps();
        for (String pkgName : topApps) {
            if (!getExcludedApps().contains(pkgName)) {
                result.add(pkgName);
            }
        }

        List<String> whiteList = getWhiteList();
        List<String> fixedList = getFixedList();
        List<String> recommendedList = getRecommendedList();
        List<String> fixedWhiteList = getFixedWhiteList();

        // A package added from several sources can appear more than once, and removeAll drops
        // every occurrence of each matching package.
        result.removeAll(whiteList);
        result.removeAll(recommendedList);
        result.removeAll(fixedList);

        // Fixed white-list packages are added after the removals, so they end up in the result
        // even if one of the removed lists also holds them.
        result.addAll(fixedWhiteList);

        result = filterPackages(result);
        return result;
    }


    @Override
    public boolean removeFromExcludeList(String pkgName) {
        boolean result = super.removeFromExcludeList(pkgName);
        // Notifies only on a real change, so removing a package that was not listed sends nothing.
        if (result) {
            MBApplication.sessionTracker.sendNotification("BATTERY_EXCLUDE_APP_LIST_REMOVE", pkgName);
        }
        return result;
    }

    @Override
    public boolean addToExcludeList(String pkgName) {
        boolean result = super.addToExcludeList(pkgName);
        if (result) {
            MBApplication.sessionTracker.sendNotification("BATTERY_EXCLUDE_APP_LIST_ADD", pkgName);
        }
        return result;
    }


    /**
     * @return save mode alert be shown count
     */
    public int getSaveModeAlertCount() {
        Preferences preferences = Preferences.getInstance(MBApplication.getContext(), prefsName);
        return preferences.getInt("PREFS_BATTERY_SAVE_MODE_ALERT_SHOW_COUNT", 0);
    }


    /**
     * @return alert be shown count used for analytics
     */
    public int getAlertShowCount() {
        Preferences preferences = Preferences.getInstance(MBApplication.getContext(), prefsName);
        return preferences.getInt("BATERY_SAVE_MODE_ALERT_SHOW_COUNT", 0);
    }

    /**
     * mark alert show count
     */
    public void incrementAlertShowCount() {
        // Both counters are read before either write, so stored values 2 and 5 become 3 and 6.
        int saveModeAlertShowCount = getSaveModeAlertCount();
        saveModeAlertShowCount += 1;
        int alertShowCount = getAlertShowCount();
        alertShowCount += 1;
        Preferences.getInstance(MBApplication.getContext(), prefsName).putInt("BATERY_SAVE_MODE_ALERT_SHOW_COUNT", alertShowCount);
        Preferences.getInstance(MBApplication.getContext(), prefsName).putInt("PREFS_BATTERY_SAVE_MODE_ALERT_SHOW_COUNT", saveModeAlertShowCount);
    }


    /**
     * clear optimize click count
     */
    public void resetOptimizeClickCount() {
        Preferences.getInstance(MBApplication.getContext(), prefsName).putInt("PRES_BATTERY_OPTIMIZE_BUTTON_CLICK_COUNT", 0);
    }

    /**
     * reset optimize state
     */
    public void resetOptimizeState() {
        // Clears the save-mode counter along with the click count but leaves the BATERY_ key.
        // getAlertShowCount therefore keeps growing across resets, while getSaveModeAlertCount
        // starts again at 0.
        Preferences.getInstance(MBApplication.getContext(), prefsName).putInt("PRES_BATTERY_OPTIMIZE_BUTTON_CLICK_COUNT", 0);
        Preferences.getInstance(MBApplication.getContext(), prefsName).putInt("PREFS_BATTERY_SAVE_MODE_ALERT_SHOW_COUNT", 0);
    }
}
