/*
 * Keeps decoded bitmaps in one process-wide LRU memory cache, keyed by file path plus decode
 * options, and owns the background thread that ImageLoader decodes on. While a bitmap sits in the
 * cache it holds one reference in a shared BitmapRefCounter, which is released when the entry is
 * evicted or replaced. get hands out an extra short-lived reference that lasts until the caller's
 * looper runs again, while peek returns the bitmap without one. Nothing is cached until
 * setCacheSize has been called with a positive size.
 */
package com.tormerio.affiliateads.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class ImageCache {

    private static class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onEntryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(String key, Bitmap value) {
            // Sizes are in whole kilobytes, so the size given to setCacheSize is in KB too; a
            // 200x100 ARGB_8888 bitmap is 80000 bytes and counts as 78.
            int size = getBitmapSize(value) / 1024;
            if (size == 0) {
                // Never reports zero, so even a tiny bitmap takes up space and eviction can make
                // progress.
                return 1;
            }
            return size;
        }

        protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Drops the reference taken in put, both on eviction and when put replaces an entry
            // under the same key.
            refCounter.release(oldValue);
        }

        @TargetApi(12)
        private int getBitmapSize(Bitmap bitmap) {
            // getByteCount needs API 12; older devices multiply the height by the bytes per row.
            return Build.VERSION.SDK_INT >= 12 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    private static LruCache<String, Bitmap> memoryCache = null;
    private static BitmapRefCounter refCounter = new BitmapRefCounter();

    private static HandlerThread loaderThread = new HandlerThread("HSImageLoader Thread");
    /**
     * Package-visible so ImageLoader can post decode work onto the single loader thread started
     * below.
     */
    static Handler loaderHandler;

    static {
        ImageCache.loaderThread.start();
        ImageCache.loaderHandler = new Handler(ImageCache.loaderThread.getLooper());
    }

    public ImageCache() {
    }

    public static void setCacheSize(int maxSize) {
        // Only the first positive size takes effect; later calls cannot resize or replace the
        // cache.
        if (ImageCache.memoryCache == null && maxSize > 0) {
            ImageCache.memoryCache = new BitmapLruCache(maxSize);
        }
    }

    static void put(String fileName, Bitmap bitmap, BitmapFactory.Options options) {
        if (bitmap != null && ImageCache.memoryCache != null && !TextUtils.isEmpty(fileName)) {
            synchronized (ImageCache.memoryCache) {
                // Retains before inserting, so if put replaces this same bitmap its count cannot
                // briefly reach zero.
                ImageCache.refCounter.retain(bitmap);
                ImageCache.memoryCache.put(ImageCache.buildKey(fileName, options), bitmap);
            }
        }
    }

    static Bitmap get(final String fileName, BitmapFactory.Options options) {
        if (ImageCache.memoryCache == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        final Bitmap bitmap;
        synchronized (ImageCache.memoryCache) {
            bitmap = ImageCache.memoryCache.get(ImageCache.buildKey(fileName, options));
            if (bitmap == null) {
                return null;
            }
            ImageCache.refCounter.retain(bitmap);
        }
        // Keep the bitmap referenced until the calling thread's looper runs again
        Handler delayedReleseHander;
        try {
            // new Handler() throws on a thread without a Looper; the extra reference is then
            // returned and the caller gets null even though the bitmap was cached.
            delayedReleseHander = new Handler();
        } catch (Exception ex) {
            ImageCache.refCounter.release(bitmap);
            return null;
        }
        if (!delayedReleseHander.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                ImageCache.refCounter.release(bitmap);
            }
        })) {
            // If the queue refuses the runnable, the reference is released now so it is not left
            // held.
            ImageCache.refCounter.release(bitmap);
        }
        return bitmap;
    }

    static Bitmap peek(String fileName, BitmapFactory.Options options) {
        if (ImageCache.memoryCache == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        return ImageCache.memoryCache.get(ImageCache.buildKey(fileName, options));
    }

    /**
     * Bitmaps decoded from one file with different options get separate entries, so sample sizes 2
     * and 4 give different keys; with null options the file name alone is the key.
     */
    private static String buildKey(String fileName, BitmapFactory.Options options) {
        String key;
        if (options != null) {
            StringBuilder sb = new StringBuilder(fileName);
            sb.append("_").append(options.inPurgeable ? "T" : "F").append(options.inDensity).append(options.inDither ? "T" : "F").append(options.inSampleSize).append(options.inInputShareable ? "T" : "F").append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0).append(options.inScaled ? "T" : "F").append(options.inScreenDensity).append("_").append(options.inTargetDensity);
            key = sb.toString();
        } else {
            key = fileName;
        }
        return key;
    }
}
