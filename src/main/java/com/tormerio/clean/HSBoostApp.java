package com.tormerio.clean;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

/**
 * An app as a clean task reports it. What size means depends on the task: memory of its
 * processes, internal cache, or the bytes of a residual folder.
 */
public class HSBoostApp {
    String packageName;
    String appName;
    int category;
    int[] pids;
    long size;
    long externalCacheSize;
    String path;
    int fileCount;
    int folderCount;
    PackageInfo packageInfo;
    PackageStats packageStats;

    public HSBoostApp(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A residual folder: its size, how many files and folders it holds, and its path.
     */
    public HSBoostApp(String packageName, long size, int fileCount, int folderCount, String appName, String path) {
        this.packageName = packageName;
        this.size = size;
        this.fileCount = fileCount;
        this.folderCount = folderCount;
        this.appName = appName;
        this.path = path;
    }

    public int[] getPids() {
        return pids;
    }

    public int getCategory() {
        return category;
    }

    public long getSize() {
        return size;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public long getExternalCacheSize() {
        return externalCacheSize;
    }

    public String getPath() {
        return path;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public PackageStats getPackageStats() {
        return packageStats;
    }
}
