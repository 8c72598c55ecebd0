package com.tormerio.clean;

import android.graphics.drawable.Drawable;

/**
 * A file found or deleted by the file tasks. For an APK that parses, isValid is set and the
 * package fields describe it and the installed copy, if any.
 */
public class HSBoostFile {
    public boolean isValid;
    public String packageName;
    public String filePath;
    public String path;
    public Drawable icon;
    public boolean isInstalled;
    public int versionCode;
    public int installedVersionCode;
    public String apkVersion;
    public String installedVersion;
    String label;
    long size;

    HSBoostFile(String path, long size) {
        this.path = path;
        this.filePath = path;
        this.size = size;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }
}
