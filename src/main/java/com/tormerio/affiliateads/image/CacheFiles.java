/*
 * Maps image URLs to files in an app cache directory and writes downloaded bytes there.
 * getCacheFilePath names each file by the MD5 hex of its URL, placed inside the directory that
 * getCacheDir picks once. That directory is on external storage when possible and in the internal
 * cache otherwise. writeFile overwrites the target file; on failure it removes the partial file
 * and broadcasts an event when the device is out of space.
 */
package com.tormerio.affiliateads.image;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.c.events.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class CacheFiles {

    /**
     * Returns true only when the whole array was written and the stream closed; any IOException,
     * including one from close, returns false.
     */
    public static boolean writeFile(String fileName, byte[] data) {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            File file = new File(fileName);
            // Creates missing parent folders so a path inside a fresh cache directory can be
            // opened; this assumes the path has a parent.
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(fileName, false);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            result = false;
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("No space left on device")) {
                EventBus.broadcast("IM_NO_SPACE_LEFT_ON_DEVICE");
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // Deletes the file so a half-written image is not later read back as a cached one.
            File f2 = new File(fileName);
            f2.delete();
        }
        return result;
    }

    private static String cacheDir;
    private static String cacheDirOverride = null;

    /**
     * Returns null for a null or empty URL; otherwise the result is the cache directory followed
     * by 32 hex characters.
     */
    public static String getCacheFilePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return getCacheDir() + md5Hex(url);
    }

    public static String getCacheDir() {
        // The chosen directory is kept for the life of the process, so later storage changes do
        // not move it; a null result is not stored and is tried again on the next call.
        if (cacheDir == null) {
            File cacheDirTemp;
            if ("mounted".equals(Environment.getExternalStorageState())) {
                cacheDirTemp = AppContext.getInstance().getExternalCacheDir();
            } else {
                cacheDirTemp = null;
            }
            // Fall back to internal cache when external storage is missing or has under 10 MB free
            if (cacheDirTemp == null) {
                cacheDirTemp = AppContext.getInstance().getCacheDir();
                if (cacheDirTemp == null) {
                    return null;
                }
            } else if (getFreeSpaceMb() < 10) {
                cacheDirTemp = AppContext.getInstance().getCacheDir();
                if (cacheDirTemp == null) {
                    return null;
                }
            }
            cacheDir = cacheDirTemp.getPath() + File.separator;
        }
        // Recreates the directory on every call in case it was removed after being chosen.
        new File(cacheDir).mkdirs();
        return cacheDir;
    }

    /**
     * Measures the external storage root, not the cache folder, and returns -1 when external
     * storage is not mounted.
     */
    public static long getFreeSpaceMb() {
        long length;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = (long) statFs.getBlockSize();
            // Example: 4096-byte blocks with 5120 of them free give 20971520 bytes, then 20480 KB,
            // then 20 MB.
            length = (blockSize * ((long) statFs.getAvailableBlocks())) / 1024;
            length /= 1024;
        } else {
            length = -1;
        }
        return length;
    }

    public static String md5Hex(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder hashed = new StringBuilder();
            // Each byte widens to a signed int, but masking both nibbles with 0x0f still yields
            // two lowercase hex digits per byte, so byte -1 gives "ff".
            for (int b : bytes) {
                hashed.append(Integer.toHexString((b >> 4) & 0x0f));
                hashed.append(Integer.toHexString(b & 0x0f));
            }
            return hashed.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
