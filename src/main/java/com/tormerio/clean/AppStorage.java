package com.tormerio.clean;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * An app's folders on external storage and, from API 26, its sizes as StorageStatsManager gives
 * them (null without usage access or below 26).
 */
class AppStorage {

    static File externalDataFolder(String packageName) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName);
    }

    static File externalCacheFolder(String packageName) {
        return new File(externalDataFolder(packageName), "cache");
    }

    static StorageStats statsOf(Context context, ApplicationInfo info) {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        UUID uuid = info.storageUuid != null ? info.storageUuid : StorageManager.UUID_DEFAULT;
        try {
            return manager.queryStatsForPackage(uuid, info.packageName, Process.myUserHandle());
        } catch (PackageManager.NameNotFoundException | IOException | SecurityException e) {
            CleanManager.log("no storage stats for " + info.packageName + ": " + e);
            return null;
        }
    }

    /**
     * The cache the app keeps in its internal storage: the stats' cache less the external one.
     */
    static long internalCacheOf(Context context, ApplicationInfo info, long externalCacheSize) {
        StorageStats stats = statsOf(context, info);
        return stats == null ? 0 : Math.max(0, stats.getCacheBytes() - externalCacheSize);
    }
}
