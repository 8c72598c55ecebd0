/*
 * Runs a one-time data migration on the first launch after an upgrade. It compares the version
 * saved under "DATA_VERSION" in the "VERSION_INFO" preferences with the installed package's
 * version code. If the saved version is older, it runs onUpgrade, which resets the battery
 * optimize state, and then saves the installed code.
 */
package com.ralrilin.booster;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.version.AlertGate;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.utils.Logger;

public class AppUpgrader {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppUpgrader instance;

    static {
        instance = new AppUpgrader();
    }

    public static AppUpgrader getInstance() {
        return instance;
    }

    private AppUpgrader() {
    }

    /**
     * Holds the saved version that upgrade read. onUpgrade still sees the old value because the
     * new code is saved only after onUpgrade returns.
     */
    protected int dataVersion;

    public void upgrade() {
        if (AlertGate.isFirstLaunchSinceUpgrade()) {
            Logger.info("upgrade start");
            int appVersion = getAppVersionCode();
            dataVersion = getDataVersion();
            Logger.info("migration start,dataVersion:" + dataVersion + " appVersion:" + appVersion);
            // Zero means nothing was saved, as on a fresh install. For example, nothing saved with
            // installed 42 saves 42, so the check below finds 42 < 42 false and skips onUpgrade.
            if (dataVersion == 0) {
                dataVersion = appVersion;
                saveDataVersion(dataVersion);
            }
            // Example: stored 40, installed 42 runs onUpgrade. The installed code is then stored,
            // so later upgrades compare against it.
            if (dataVersion < appVersion) {
                onUpgrade();
                saveDataVersion(appVersion);
            }
        }
    }

    protected void onUpgrade() {
        BatteryPrefs.getInstance().resetOptimizeState();
        Logger.info("onUpgrade:" + dataVersion);
    }

    private void saveDataVersion(int version) {
        Preferences.getInstance(MBApplication.getContext(), "VERSION_INFO").putInt("DATA_VERSION", version);
    }

    private int getDataVersion() {
        return Preferences.getInstance(MBApplication.getContext(), "VERSION_INFO").getInt("DATA_VERSION", 0);
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    private int getAppVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = MBApplication.getContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(MBApplication.getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
