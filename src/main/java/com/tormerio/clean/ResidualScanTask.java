package com.tormerio.clean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Residual folders: folders on external storage (at its root and in Android/data, obb and media)
 * named for a package that is not installed.
 */
public class ResidualScanTask extends CleanTask {
    private static final Pattern PACKAGE_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+");
    private static final String[] FOLDERS = {"", "Android/data", "Android/obb", "Android/media"};

    public void start() {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                PackageManager pm = context.getPackageManager();
                File root = Environment.getExternalStorageDirectory();
                List<File> residuals = new ArrayList<>();
                for (String folder : FOLDERS) {
                    File[] children = new File(root, folder).listFiles();
                    if (children == null) {
                        continue;
                    }
                    for (File child : children) {
                        if (child.isDirectory() && PACKAGE_NAME.matcher(child.getName()).matches()
                                && !isInstalled(pm, child.getName())) {
                            residuals.add(child);
                        }
                    }
                }
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                for (File folder : residuals) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    int[] counts = new int[2];
                    FolderUtils.count(folder, counts);
                    long size = FolderUtils.sizeOf(folder);
                    HSBoost item = new HSBoost(new HSBoostApp(folder.getName(), size, counts[0], counts[1],
                            folder.getName(), folder.getAbsolutePath()));
                    totalSize += size;
                    items.add(item);
                    CleanManager.log("residual " + folder + " " + size);
                    notifyProgress(thisRun, items.size(), residuals.size(), item);
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
