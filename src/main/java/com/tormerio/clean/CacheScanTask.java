package com.tormerio.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each installed app with its internal cache (size) and the cache folder it keeps on external
 * storage (externalCacheSize).
 */
public class CacheScanTask extends CleanTask {

    public void start() {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                int processed = 0;
                for (ApplicationInfo info : apps) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    processed++;
                    if (info.packageName.equals(context.getPackageName())) {
                        continue;
                    }
                    HSBoostApp app = new HSBoostApp(info.packageName);
                    app.appName = pm.getApplicationLabel(info).toString();
                    app.category = RunningApps.categoryOf(context, info.packageName);
                    app.externalCacheSize = FolderUtils.sizeOf(AppStorage.externalCacheFolder(info.packageName));
                    app.size = AppStorage.internalCacheOf(context, info, app.externalCacheSize);
                    totalSize += app.externalCacheSize;
                    HSBoost item = new HSBoost(app);
                    items.add(item);
                    notifyProgress(thisRun, processed, apps.size(), item);
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }
}
