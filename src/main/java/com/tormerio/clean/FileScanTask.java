package com.tormerio.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Files whose extension is listed, under a folder down to the given depth. An APK is parsed for
 * its package, label, icon and version, and compared with the installed copy.
 */
public class FileScanTask extends CleanTask {

    public void start(final String root, final int depth, final List<String> extensions) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                List<File> files = new ArrayList<>();
                find(new File(root), depth, extensions, files);
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                for (File file : files) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    HSBoostFile found = describe(context.getPackageManager(), file);
                    totalSize += found.size;
                    HSBoost item = new HSBoost(found);
                    items.add(item);
                    CleanManager.log("file " + file + " " + found.size);
                    notifyProgress(thisRun, items.size(), files.size(), item);
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }

    private static void find(File folder, int depth, List<String> extensions, List<File> found) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (depth > 0) {
                    find(child, depth - 1, extensions, found);
                }
            } else {
                String name = child.getName();
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ENGLISH))) {
                    found.add(child);
                }
            }
        }
    }

    private static HSBoostFile describe(PackageManager pm, File file) {
        HSBoostFile found = new HSBoostFile(file.getAbsolutePath(), file.length());
        found.label = file.getName();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (archive == null) {
            return found;
        }
        found.isValid = true;
        found.packageName = archive.packageName;
        found.versionCode = archive.versionCode;
        found.apkVersion = archive.versionName;
        ApplicationInfo info = archive.applicationInfo;
        if (info != null) {
            info.sourceDir = file.getAbsolutePath();
            info.publicSourceDir = file.getAbsolutePath();
            found.label = info.loadLabel(pm).toString();
            found.icon = info.loadIcon(pm);
        }
        try {
            PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
            found.isInstalled = true;
            found.installedVersionCode = installed.versionCode;
            found.installedVersion = installed.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            found.isInstalled = false;
        }
        return found;
    }
}
