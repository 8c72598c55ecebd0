/*
 * Memory module preferences: a lazily created singleton over BasePreferences that works out which
 * apps a memory scan covers and reports each successful exclude-list change to the session
 * tracker.
 */
package com.ralrilin.booster.boost.memory;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.BasePreferences;

import java.util.List;

/**
 * Preferences of Memory Module.
 */

public class MemoryPrefs extends BasePreferences {

    private static MemoryPrefs instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static MemoryPrefs getInstance() {
        if (instance == null) {
            instance = new MemoryPrefs("MemoryPrefs", "MemoryModule");
        }
        return instance;
    }

    private MemoryPrefs(final String prefsName, final String moduleName) {
        super(prefsName, moduleName);
    }

    /**
     * 内存优化扫描的App列表
     * (可使用的App列表 【减】 排除名单 【加】 自定义名单)
     */
    public List<String> getAppsToScan() {
        // Example: installed [a, b, c], excluded [b] and included [d] give [a, c, d] before
        // filterPackages, which also filters the included apps.
        List<String> appList = getInstalledApps();
        List<String> excludedApps = getExcludedApps();
        List<String> includedApps = getIncludedApps();
        appList.removeAll(excludedApps);
        appList.addAll(includedApps);
        return filterPackages(appList);
    }

    @Override
    public boolean removeFromExcludeList(final String pkg) {
        boolean success = super.removeFromExcludeList(pkg);
        // The tracker is notified only when the base call reports that the list changed.
        if (success) {
            MBApplication.sessionTracker.sendNotification("EXCLUDE_APP_LIST_REMOVE", pkg);
        }
        return success;
    }

    @Override
    public boolean addToExcludeList(final String pkg) {
        boolean success = super.addToExcludeList(pkg);
        if (success) {
            MBApplication.sessionTracker.sendNotification("EXCLUDE_APP_LIST_ADD", pkg);
        }
        return success;
    }

}
