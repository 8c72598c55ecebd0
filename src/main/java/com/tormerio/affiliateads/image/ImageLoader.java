/*
 * Loads bitmaps from local files or assets off the calling thread, and can first download a
 * missing file from a URL. loadAsync posts the decode onto ImageCache's loader thread. There it
 * checks the memory cache, decodes, stores the result and posts the outcome back to the thread
 * that called it, where LoadCallback runs. request resolves a target file, downloads it through an
 * ImageRequest when it is absent, and then goes through loadAsync. cancel sets a flag that each
 * stage checks, so a cancelled loader neither starts new loads nor delivers results.
 */
package com.tormerio.affiliateads.image;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.commons.utils.HSError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageLoader {

    /**
     * Decode options shared by every load and also part of the cache key, so loads with different
     * options do not share cached bitmaps.
     */
    BitmapFactory.Options options = null;
    private RequestExecutor executor = null;
    private final ArrayList<ImageRequest> pendingRequests = new ArrayList<ImageRequest>();
    /**
     * Never reset to false, so a cancelled loader stays unusable and loadAsync keeps returning
     * false.
     */
    boolean cancelled;

    public static BitmapFactory.Options defaultOptions = null;

    public ImageLoader() {
        this.options = defaultOptions;
    }

    public void setOptions(BitmapFactory.Options options) {
        this.options = options;
    }

    public void setExecutor(RequestExecutor executor) {
        this.executor = executor;
    }


    private boolean loadAsync(AssetManager assets, final String path, final boolean skipCache, final LoadCallback callback) {
        if (path == null || callback == null || cancelled) {
            return false;
        }
        // Captures the calling thread's looper for delivery; the caller must be on a thread that
        // has one, or the Handler constructor throws.
        final Handler outThreadHandle = new Handler();
        ImageCache.loaderHandler.post(new Runnable() {
            // Holds the bitmap on behalf of this one load from the moment it is found until the
            // callback has run, so the cache cannot drop the last reference in between.
            private final BitmapRefCounter refCounter = new BitmapRefCounter();

            @Override
            public void run() {
                if (!ImageLoader.this.cancelled) {
                    // Placeholder that travels with a successful bitmap; the callback sees an
                    // error only when the bitmap is null.
                    HSError error = new HSError(0, "null");
                    Bitmap bitmap = null;
                    if (!skipCache) {
                        // peek takes no reference of its own, so the retain that follows is what
                        // keeps a cache hit alive.
                        bitmap = ImageCache.peek(path, ImageLoader.this.options);
                        if (bitmap != null) {
                            this.refCounter.retain(bitmap);
                            deliver(bitmap, error);
                            return;
                        }
                    }
                    if (assets != null) {
                        InputStream is = null;
                        try {
                            is = assets.open(path);
                            bitmap = BitmapFactory.decodeStream(is, null, ImageLoader.this.options);
                        } catch (IOException e) {
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e2) {
                            }
                        }
                    } else {
                        File f = new File(path);
                        if (f.exists()) {
                            // Touches the file's modification time before decoding it.
                            f.setLastModified(System.currentTimeMillis());
                            bitmap = BitmapFactory.decodeFile(path, ImageLoader.this.options);
                        }
                    }
                    if (bitmap == null) {
                        // A failed decode after cancel ends silently, with no callback.
                        if (ImageLoader.this.cancelled) {
                            return;
                        }
                        // Code 1 with the path marks a file that is missing or could not be
                        // decoded.
                        error = new HSError(1, "bitmap decode error (" + path + ")");
                    } else {
                        this.refCounter.retain(bitmap);
                        ImageCache.put(path, bitmap, ImageLoader.this.options);
                    }
                    deliver(bitmap, error);
                }
            }

            private void deliver(final Bitmap bitmap, final HSError error) {
                if (!outThreadHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ImageLoader.this.cancelled) {
                            if (bitmap != null) {
                                callback.onLoaded(bitmap);
                            } else {
                                callback.onError(error);
                            }
                        }
                        // Runs even when cancelled, so the reference taken for this load is always
                        // returned.
                        refCounter.release(bitmap);
                    }
                })) {
                    // If the target thread's queue no longer accepts messages, no callback is made
                    // and the reference is released here.
                    this.refCounter.release(bitmap);
                }
            }

            @Override
            protected void finalize() throws Throwable {
                // Returns any reference still held if the task is collected without delivering.
                this.refCounter.releaseAll();
                super.finalize();
            }
        });
        return true;
    }

    public boolean loadAsync(String path, LoadCallback callback) {
        return loadAsync(null, path, false, callback);
    }


    /**
     * Always decodes from the file and skips the memory lookup, but still stores the new bitmap in
     * the cache.
     */
    public boolean loadFileNoCache(String path, LoadCallback callback) {
        return loadAsync(null, path, true, callback);
    }

    /**
     * Returns false when both url and filename are empty or callback is null; otherwise it returns
     * true and the result arrives later through callback. With an empty filename and a given url,
     * the file is the cache directory plus the MD5 of the url.
     */
    public boolean request(String url, final String filename, final LoadCallback callback, final DownloadTask.Listener listener) {
        if ((TextUtils.isEmpty(url) && TextUtils.isEmpty(filename)) || callback == null) {
            return false;
        }
        String tempfilepath = filename;
        if (TextUtils.isEmpty(filename)) {
            tempfilepath = CacheFiles.getCacheFilePath(url);
        }
        final String targetPath = tempfilepath;
        File cacheFile = new File(targetPath);
        // An existing file is treated as complete and decoded without downloading.
        if (cacheFile.exists()) {
            loadAsync(targetPath, callback);
        } else {
            // Created on the calling thread so that download errors are reported on that thread
            // too.
            final Handler handler = new Handler();
            ImageRequest request = new ImageRequest(url, targetPath);
            request.setCallback(new ImageRequest.ImageRequestCallback() {

                @Override
                public void onSuccess() {
                    // loadAsync creates its delivery Handler on whichever thread runs this
                    // callback.
                    ImageLoader.this.loadAsync(targetPath, callback);
                }

                @Override
                public void onError(final HSError error) {
                    if (callback != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!ImageLoader.this.cancelled) {
                                    callback.onError(error);
                                }
                            }
                        });
                    }
                }
            });
            request.setListener(listener);
            // Kept so that cancel can stop downloads still in flight.
            this.pendingRequests.add(request);
            if (this.executor != null) {
                this.executor.submit(request, true);
            } else {
                request.start();
            }
        }
        return true;
    }

    /**
     * Synchronous: tries the memory cache, else decodes on the calling thread, and returns null
     * when the file is missing or cannot be decoded.
     */
    public Bitmap load(String path) {
        Bitmap bitmap = ImageCache.peek(path, this.options);
        if (bitmap == null) {
            return decodeFile(path);
        }
        return bitmap;
    }

    public Bitmap decodeFile(String path) {
        Bitmap bitmap = null;
        File f = new File(path);
        if (f.exists()) {
            f.setLastModified(System.currentTimeMillis());
            bitmap = BitmapFactory.decodeFile(path, this.options);
        }
        if (bitmap != null) {
            ImageCache.put(path, bitmap, this.options);
        }
        return bitmap;
    }

    public Bitmap getCached(String path) {
        // Unlike load, this never touches disk and keeps the returned bitmap referenced until the
        // calling looper runs again.
        return ImageCache.get(path, this.options);
    }

    public void cancel() {
        this.cancelled = true;
        // Cancels each request this loader has queued, then forgets them; their callbacks also
        // check the flag.
        Iterator i = this.pendingRequests.iterator();
        while (i.hasNext()) {
            ((ImageRequest) i.next()).cancel();
        }
        this.pendingRequests.clear();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
