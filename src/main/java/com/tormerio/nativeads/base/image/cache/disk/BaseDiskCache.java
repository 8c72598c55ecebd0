/*
 * Stores images as files named by a FileNameGenerator, in a primary directory or in a reserve
 * directory when the primary one cannot be created. Both save paths write to a sibling ".tmp" file
 * and rename it to the final name only after the write completes, so the final name appears only
 * once a write has finished. generateFile is the single place that turns a URL into a path, and
 * getFile, saveStream and saveBitmap all go through it.
 */
package com.tormerio.nativeads.base.image.cache.disk;

import android.graphics.Bitmap;

import com.tormerio.nativeads.base.image.cache.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base disk cache for images. Implements common functionality for disk cache.
 */
public abstract class BaseDiskCache implements DiskCache {
    /**
     * Default encoding for saveBitmap; PNG is lossless, so compressQuality has no effect with it.
     */
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected final FileNameGenerator fileNameGenerator;
    /**
     * Used both as the output buffer size and as the copy chunk size: 32 * 1024 = 32768 bytes.
     */
    protected int bufferSize = 32 * 1024; // 32 Kb

    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    protected int compressQuality = 100;

    /**
     * @param cacheDir          Directory for file caching
     * @param reserveCacheDir   null-ok; Reserve directory for file caching. It's used when the primary directory isn't available.
     * @param fileNameGenerator Name generator for cached files
     */
    public BaseDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        // Only cacheDir and fileNameGenerator are required; a null reserveCacheDir just disables
        // the fallback in generateFile.
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }

        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public File getFile(String imageUri) {
        return generateFile(imageUri);
    }

    @Override
    public boolean saveStream(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        File cacheFile = generateFile(imageUri);
        // Writing to "<cacheFile>.tmp" keeps a partial download out from under the real cache
        // name.
        File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                // A false result from copyStream, or an IOException that leaves loaded false, both
                // lead to the temporary file being deleted below.
                loaded = IoUtils.copyStream(imageStream, os, listener, bufferSize);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            // The stream is already closed here, so the rename moves a complete file; a failed
            // rename counts as a failed save.
            if (loaded && !tmpFile.renameTo(cacheFile)) {
                loaded = false;
            }
            // This also covers an exception from opening the FileOutputStream; deleting a file
            // that was never created just returns false.
            if (!loaded) {
                tmpFile.delete();
            }
        }
        return loaded;
    }

    @Override
    public boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException {
        File imageFile = generateFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean savedSuccessfully = false;
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        try {
            savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
        } finally {
            IoUtils.closeSilently(os);

            // Closing first flushes the buffered bytes; savedSuccessfully stays true only when
            // compress and the rename both succeed.
            if (!savedSuccessfully || !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }

            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        // Reached after success or failure when no exception escaped, so the caller hands the
        // bitmap over and must not draw or reuse it afterwards.
        bitmap.recycle();
        return savedSuccessfully;
    }

    /**
     * Generates file for cache image_url
     *
     * @param imageUri cache url of image
     * @return file for specified cache key (image_url)
     */
    protected File generateFile(String imageUri) {
        // The directory is resolved on every call, so even getFile may create cacheDir. If
        // cacheDir is missing and mkdirs fails, the reserve directory is used when it exists or
        // can be made; otherwise the path still points into cacheDir and a later write there
        // throws.
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = cacheDir;
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }
}
