package com.tormerio.affiliateads.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tormerio.commons.utils.HSError;

import java.io.File;

/**
 * An ImageView that shows a placeholder, then the image of a URL, downloaded into the cache files
 * (through adTracker when set) and decoded off the main thread.
 */
public class UrlImageView extends ImageView {

    public interface Callback {
        void onSuccess();

        void onFailure(HSError error);
    }

    /**
     * Runs the downloads; null downloads each image on a thread of its own.
     */
    protected RequestExecutor adTracker;
    private ImageLoader loader;
    private Bitmap currentBitmap;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run on the main thread. A load still running for an earlier URL is cancelled, so its
     * image never lands on this view.
     *
     * @param skipMemoryCache decode the downloaded file again instead of taking the bitmap cached in
     *                        memory.
     * @param callback        may be null; told once the image shows or failed.
     */
    public void loadImage(String url, boolean skipMemoryCache, int placeholderResId, final Callback callback) {
        if (loader != null) {
            loader.cancel();
        }
        currentBitmap = null;
        setImageResource(placeholderResId);

        loader = new ImageLoader();
        loader.setExecutor(adTracker);
        LoadCallback loadCallback = new LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                currentBitmap = bitmap;
                setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(HSError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        String cacheFile = CacheFiles.getCacheFilePath(url);
        boolean started;
        if (skipMemoryCache && cacheFile != null && new File(cacheFile).exists()) {
            started = loader.loadFileNoCache(cacheFile, loadCallback);
        } else {
            started = loader.request(url, null, loadCallback, null);
        }
        if (!started && callback != null) {
            callback.onFailure(new HSError(-1, "No image url"));
        }
    }

    /**
     * The bitmap shown, or null while the placeholder shows.
     */
    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }
}
