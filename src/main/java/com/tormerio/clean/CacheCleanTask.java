package com.tormerio.clean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Empties each app's cache folder on external storage. Each app is reported with the bytes
 * deleted.
 */
public class CacheCleanTask extends CleanTask {

    public void start(final List<HSBoost> apps) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                List<HSBoost> cleaned = new ArrayList<>();
                long totalSize = 0;
                for (HSBoost boost : apps) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    String packageName = boost.getAppData().getPackageName();
                    long deleted = 0;
                    File[] files = AppStorage.externalCacheFolder(packageName).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            deleted += FolderUtils.delete(file);
                        }
                    }
                    HSBoostApp app = new HSBoostApp(packageName);
                    app.size = deleted;
                    app.externalCacheSize = deleted;
                    totalSize += deleted;
                    HSBoost item = new HSBoost(app);
                    cleaned.add(item);
                    CleanManager.log("cache cleaned " + packageName + " " + deleted);
                    notifyProgress(thisRun, cleaned.size(), apps.size(), item);
                }
                notifyCompleted(thisRun, cleaned, totalSize);
            }
        });
    }
}
