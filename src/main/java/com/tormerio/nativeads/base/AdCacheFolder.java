/*
 * Resolves the folder where native-ad media is cached, building both candidate folders on first
 * use and keeping them in static fields. getCacheFolderPath() prefers the folder from StorageUtils
 * with preferExternal true, creating it if needed, and uses the "NativeDisplay" folder only when
 * that creation fails.
 */
package com.tormerio.nativeads.base;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tormerio.app.framework.AppContext;

import java.io.File;

public class AdCacheFolder {
    private static File internalCacheDir;
    private static File nativeDisplayDir;

    public static String getCacheFolderPath() throws AbstractNativeAd.NativeAdException {
        File _internalCacheDir;
        if (internalCacheDir == null) {
            initFolders();
        }
        if (internalCacheDir == null) {
            // initFolders() is retried on each call while this stays null, and the caller gets the
            // exception if StorageUtils still returns null.
            throw new AbstractNativeAd.NativeAdException("Get Ad Cache Folder Path Exception");
        }
        File path = internalCacheDir;
        // Falls back to the "NativeDisplay" folder when the preferred cache folder cannot be created
        if (!internalCacheDir.exists()) {
            boolean result = internalCacheDir.mkdirs();
            if (!result && nativeDisplayDir != null && (nativeDisplayDir.exists() || nativeDisplayDir.mkdirs())) {
                _internalCacheDir = nativeDisplayDir;
                return _internalCacheDir.getAbsolutePath();
            }
        }
        // Also reached when mkdirs fails and the fallback is unusable, so the returned path may
        // not exist.
        _internalCacheDir = path;
        return _internalCacheDir.getAbsolutePath();
    }

    private static void initFolders() {
        nativeDisplayDir = StorageUtils.getCacheDirectory(AppContext.getContext(), false);
        File nativeDisplaySubDir = new File(nativeDisplayDir, "NativeDisplay");
        // If the subfolder can neither be found nor made, nativeDisplayDir stays the base internal
        // cache folder.
        if (nativeDisplaySubDir.exists() || nativeDisplaySubDir.mkdir()) {
            nativeDisplayDir = nativeDisplaySubDir;
        }
        internalCacheDir = StorageUtils.getCacheDirectory(AppContext.getContext(), true);
    }
}
