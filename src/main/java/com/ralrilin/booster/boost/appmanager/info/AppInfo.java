/*
 * Holds one app's details for the app manager screens, keyed by package name: label, install time,
 * code and cache sizes, version name, usage fields and a checked flag. The constructor that takes
 * the wrapped app copies name and package, reads install time and sizes from its package info and
 * stats (0 when either is missing), and looks up the version name from the package manager.
 * setChecked broadcasts an APPINFO_CHANGED notification on the session tracker so observing
 * screens can refresh.
 */
package com.ralrilin.booster.boost.appmanager.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.text.TextUtils;

import com.tormerio.clean.HSBoostApp;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

public class AppInfo {
    private String appName;
    private String packageName;
    private long timeInstalled;
    private long timeInUse;
    private long timeLastOpened;
    private int usageCount;
    private boolean checked;
    private long appSize;
    private long cacheSize;
    private long externalCacheSize;
    private long junkSize;
    private String version;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTimeInstalled() {
        return timeInstalled;
    }

    public long getTimeLastOpened() {
        return timeLastOpened;
    }

    public void setTimeLastOpened(long timeLastOpened) {
        this.timeLastOpened = timeLastOpened;
    }

    public long getAppSize() {
        return appSize;
    }

    public long getJunkSize() {
        // Recomputed on each call as cache plus external cache, so 4096 and 1024 give 5120; the
        // field stays 0 from the constructor until this runs, and toString shows that stored
        // value.
        junkSize = cacheSize + externalCacheSize;
        return junkSize;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Leaves every field at its default: null strings, zero numbers, unchecked.
     */
    public AppInfo() {
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Notifies on every call, even when the value does not change.
        MBApplication.sessionTracker.sendNotification("APPINFO_CHANGED");
    }

    public AppInfo(HSBoostApp hsBoostApp) {
        this.appName = hsBoostApp.getAppName();
        this.packageName = hsBoostApp.getPackageName();

        PackageInfo packageInfo = hsBoostApp.getPackageInfo();
        this.timeInstalled = packageInfo != null ? packageInfo.firstInstallTime : 0;
        this.timeInUse = 0;
        this.timeLastOpened = 0;
        this.usageCount = 0;
        this.checked = false;

        PackageStats packageStats = hsBoostApp.getPackageStats();
        // App size counts only the code size from the stats, not data or cache.
        this.appSize = packageStats != null ? packageStats.codeSize : 0;
        this.cacheSize = packageStats != null ? packageStats.cacheSize : 0;
        this.externalCacheSize = hsBoostApp.getExternalCacheSize();
        this.junkSize = 0;
        // The version comes from a separate package manager lookup by package name, not from the
        // package info read above.
        this.version = loadVersionName(packageName);
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal; otherwise any AppInfo with an equal package name is equal,
        // and TextUtils.equals treats two null names as equal.
        boolean equal = super.equals(obj);
        if (!equal) {
            if (obj != null && obj instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) obj;
                return TextUtils.equals(packageName, appInfo.getPackageName());
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes only the package name, matching equals.
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", timeInstalled=" + timeInstalled +
                ", timeInUse=" + timeInUse +
                ", timeLastOpened=" + timeLastOpened +
                ", usageCount=" + usageCount +
                ", isChecked=" + checked +
                ", appSize=" + appSize +
                ", cacheSize=" + cacheSize +
                ", externalCacheSize=" + externalCacheSize +
                ", junkSize=" + junkSize +
                ", version='" + version + '\'' +
                '}';
    }

    private String loadVersionName(String packageName) {
        PackageManager pm = MBApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to a default string resource when the package is not found.
        return packageInfo != null ? packageInfo.versionName : MBApplication.getInstance().getResources().getString(R.string.am_defalut);
    }
}
