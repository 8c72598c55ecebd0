package com.tormerio.affiliateads.image;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.HSError;

import java.io.File;

/**
 * Downloads one image URL into a file. A file that is already there counts as downloaded. The
 * callback runs on the thread that created the request (the main thread if it has no Looper).
 */
public class ImageRequest implements Runnable {

    public interface ImageRequestCallback {
        void onSuccess();

        void onError(HSError error);
    }

    private final String url;
    private final String targetPath;
    private final Handler callbackHandler;
    private ImageRequestCallback callback;
    private DownloadTask.Listener listener;
    private volatile boolean cancelled;

    /**
     * @param targetPath the file to write; null or empty gives the URL's cache file, so that later
     *                   loads of the URL find it.
     */
    public ImageRequest(String url, String targetPath) {
        this.url = url;
        this.targetPath = TextUtils.isEmpty(targetPath) ? CacheFiles.getCacheFilePath(url) : targetPath;
        Looper looper = Looper.myLooper();
        callbackHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setCallback(ImageRequestCallback callback) {
        this.callback = callback;
    }

    public void setListener(DownloadTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Downloads on a thread of its own.
     */
    public void start() {
        new Thread(this, "HSImageRequest").start();
    }

    /**
     * The callback hears nothing more from this request.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        if (TextUtils.isEmpty(url) || targetPath == null) {
            deliver(new HSError(-1, "No image url or target file"));
            return;
        }
        if (new File(targetPath).exists()) {
            deliver(null);
            return;
        }
        HSHttpConnection connection = new HSHttpConnection(url);
        connection.startSync();
        if (!connection.isSuccessful() || connection.getBody() == null) {
            HSError error = connection.getError();
            deliver(error != null ? error : new HSError(-2, "Empty image response (" + url + ")"));
        } else if (!CacheFiles.writeFile(targetPath, connection.getBody())) {
            deliver(new HSError(-3, "Image file not written (" + targetPath + ")"));
        } else {
            deliver(null);
        }
    }

    private void deliver(final HSError error) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled || callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
