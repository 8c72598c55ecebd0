package com.tormerio.clean;

import android.app.usage.StorageStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps the user installed (and updated system apps) with their package info and sizes: from
 * StorageStatsManager where it answers, else the APK and the app's folders on external storage.
 */
public class AppSizeScanTask extends CleanTask {

    public void start() {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> apps = new ArrayList<>();
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    ApplicationInfo app = info.applicationInfo;
                    if (app != null && !info.packageName.equals(context.getPackageName())
                            && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                            || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
                        apps.add(info);
                    }
                }
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                for (PackageInfo info : apps) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    HSBoostApp app = new HSBoostApp(info.packageName);
                    app.appName = pm.getApplicationLabel(info.applicationInfo).toString();
                    app.packageInfo = info;
                    app.externalCacheSize = FolderUtils.sizeOf(AppStorage.externalCacheFolder(info.packageName));
                    PackageStats stats = new PackageStats(info.packageName);
                    StorageStats storage = AppStorage.statsOf(context, info.applicationInfo);
                    if (storage != null) {
                        stats.codeSize = storage.getAppBytes();
                        stats.dataSize = storage.getDataBytes();
                        stats.cacheSize = storage.getCacheBytes();
                    } else {
                        if (info.applicationInfo.sourceDir != null) {
                            stats.codeSize = new File(info.applicationInfo.sourceDir).length();
                        }
                        stats.externalDataSize = FolderUtils.sizeOf(AppStorage.externalDataFolder(info.packageName));
                        stats.externalCacheSize = app.externalCacheSize;
                    }
                    app.packageStats = stats;
                    app.size = stats.codeSize + stats.dataSize + stats.externalDataSize;
                    totalSize += app.size;
                    HSBoost item = new HSBoost(app);
                    items.add(item);
                    notifyProgress(thisRun, items.size(), apps.size(), item);
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }
}
