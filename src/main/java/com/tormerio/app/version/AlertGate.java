package com.tormerio.app.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tormerio.commons.utils.Preferences;

/**
 * Tells this launch apart: the first launch after install, the first launch after an upgrade,
 * from the version code recorded at the previous launch.
 */
public class AlertGate {

    private static final String PREFS_NAME = "hs.app.version";
    private static final String PREFS_LAST_VERSION = "LastVersionCode";

    private static boolean firstLaunch = false;
    private static boolean firstLaunchSinceUpgrade = false;
    private static int version = 0;

    /**
     * Compares the installed version with the one recorded at the last launch, then records it.
     */
    public static void onAppLaunched(Context context) {
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
        Preferences preferences = Preferences.getInstance(context, PREFS_NAME);
        int lastVersion = preferences.getInt(PREFS_LAST_VERSION, -1);
        firstLaunch = lastVersion == -1;
        firstLaunchSinceUpgrade = lastVersion != -1 && lastVersion < version;
        preferences.putInt(PREFS_LAST_VERSION, version);
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    public static boolean isFirstLaunchSinceUpgrade() {
        return firstLaunchSinceUpgrade;
    }

    public static int getVersion() {
        return version;
    }
}
