package com.tormerio.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps' internal caches can't be deleted by another app. From API 26 the task asks the
 * system for the free space they take (StorageManager.allocateBytes), which makes it delete
 * cached files; below 26 there is no such call and nothing is freed.
 */
public class SystemCacheCleanTask extends CleanTask {

    public void start(final List<HSBoost> apps) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                for (HSBoost boost : apps) {
                    String packageName = boost.getAppData().getPackageName();
                    HSBoostApp app = new HSBoostApp(packageName);
                    try {
                        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                        app.size = AppStorage.internalCacheOf(context, info,
                                FolderUtils.sizeOf(AppStorage.externalCacheFolder(packageName)));
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    totalSize += app.size;
                    items.add(new HSBoost(app));
                }
                if (Build.VERSION.SDK_INT >= 26 && totalSize > 0) {
                    StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    try {
                        long wanted = Environment.getDataDirectory().getUsableSpace() + totalSize;
                        storage.allocateBytes(StorageManager.UUID_DEFAULT,
                                Math.min(wanted, storage.getAllocatableBytes(StorageManager.UUID_DEFAULT)));
                    } catch (IOException e) {
                        CleanManager.log("system cache clean failed: " + e);
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    notifyProgress(thisRun, i + 1, items.size(), items.get(i));
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }
}
