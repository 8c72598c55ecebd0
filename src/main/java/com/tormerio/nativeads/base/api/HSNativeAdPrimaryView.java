/*
 * Shows the main visual of a native ad inside one FrameLayout: a plain image loaded through
 * Universal Image Loader, a Facebook MediaView, or a VideoView laid over a cover image. The image
 * view, media view and video view are created lazily and reused across calls. Each fill method
 * first clears this layout and detaches the reused child from any earlier parent, because addView
 * fails for a child that still has a parent. fillVideoView builds on fillNormalImageView, so the
 * cover image sits under the video and shows once playback ends or fails.
 */
package com.tormerio.nativeads.base.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.facebook.FacebookNativeAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class HSNativeAdPrimaryView extends FrameLayout {

    /**
     * Reports the outcome of fillNormalImageView; with a file URI that fails, only the result of
     * the URL attempt reaches it.
     */
    public interface ImageCallback {
        void onImageLoaded();
        void onImageLoadFailed();
        void onImageLoadCancelled();
    }

    private ImageView normalImageView;
    /**
     * Kept separately from the image view so a scale type set before the view exists is applied
     * when it is created.
     */
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;
    private VideoView videoView;
    private com.facebook.ads.MediaView mediaView;

    /**
     * Shared by every instance: images are cached in memory only, not on disk.
     */
    private static DisplayImageOptions displayOptions =
            new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .build();

    public HSNativeAdPrimaryView(Context context) {
        super(context);
    }

    public HSNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSNativeAdPrimaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the scale type for later-created image views and applies it at once if one already
     * exists.
     */
    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        imageScaleType = scaleType;
        if (normalImageView != null) {
            normalImageView.setScaleType(imageScaleType);
        }
    }

    /**
     * Loads the file URI first and falls back to the URL when that load fails; with only a URL it
     * goes straight to the URL listener.
     */
    public void fillNormalImageView(Context context, final String imageFileUri, final String imageUrl, final ImageCallback callback) {
        Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView(), imageFileUri = " + imageFileUri + "  | imageUrl = " + imageUrl);

        // Returning here happens before removeAllViews(), so whatever this layout showed before is
        // left in place.
        if (TextUtils.isEmpty(imageFileUri) && TextUtils.isEmpty(imageUrl)) {
            Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView(), Both imageFileUri and imageUrl are null or empty! Return!");
            return;
        }
        removeAllViews();

        if (normalImageView == null) {
            normalImageView = new ImageView(context);
            normalImageView.setScaleType(imageScaleType);
        }

        ViewParent normalImageParent = normalImageView.getParent();
        // The whole old parent is emptied, not only the image view, so that the addView call below
        // does not find the view still attached.
        if (normalImageParent != null && normalImageParent instanceof ViewGroup) {
            ViewGroup normalImageParentGroup = (ViewGroup) normalImageParent;
            normalImageParentGroup.removeAllViews();
        }
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Serves both the direct URL load and the second attempt after a failed file load, and
        // forwards each outcome to the optional callback.
        final ImageLoadingListener fallbackListener = new ImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason imageLoadFailReason) {
                if (callback != null) {
                    callback.onImageLoadFailed();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (callback != null) {
                    callback.onImageLoaded();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (callback != null) {
                    callback.onImageLoadCancelled();
                }
            }
        };
        if (!TextUtils.isEmpty(imageFileUri)) {
            ImageLoader.getInstance().displayImage(imageFileUri, normalImageView, displayOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView().onLoadingStarted(), normalImageDisplay imageUri = " + imageUri);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView().onLoadingFailed(), normalImageDisplay imageUri = " + imageUri + " | failReason = " + failReason);
                    // The second attempt uses the URL with the same options, so a failed local
                    // file does not reach the callback as a failure unless the URL also fails.
                    ImageLoader.getInstance().displayImage(imageUrl, normalImageView, displayOptions, fallbackListener);
                    Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView().onLoadingFailed(), use imageUrl to Display Secondly!");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView().onLoadingComplete(), normalImageDisplay imageUri = " + imageUri);
                    if (callback != null) {
                        callback.onImageLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.debug("HSLog.NativeAdPrimaryView", "fillNormalImageView().onLoadingCancelled(), normalImageDisplay imageUri = " + imageUri);
                    if (callback != null) {
                        callback.onImageLoadCancelled();
                    }
                }
            });
        } else {
            // No file uri, load straight from the url
            ImageLoader.getInstance().displayImage(imageUrl, normalImageView, displayOptions, fallbackListener);
        }
    }

    public void fillFacebookMediaView(Context context, String uri, NativeAd facebookNativeAd) {
        // Shows a Facebook native ad through a reused MediaView.
        Logger.debug("HSLog.NativeAdPrimaryView", "fillFacebookMediaView(), uri = " + uri);

        // The layout is cleared before the SDK check, so when the Facebook SDK is missing it is
        // left empty; debug builds throw instead.
        removeAllViews();

        if (!FacebookNativeAd.isSdkAvailable()) {
            if (Logger.isDebugging()) {
                throw new RuntimeException("Facebook sdk is not found");
            }
            return;
        }

        if (mediaView == null) {
            mediaView = new com.facebook.ads.MediaView(context);
        }

        // As with the image view, the MediaView is removed from any earlier parent so that addView
        // does not reject it.
        ViewParent mediaParent = mediaView.getParent();
        if (mediaParent != null && mediaParent instanceof ViewGroup) {
            ((ViewGroup) mediaParent).removeAllViews();
        }

        addView(mediaView);

        mediaView.setNativeAd(facebookNativeAd);
    }

    /**
     * Plays a video over its cover image and sends the impression URL once playback completes.
     */
    public void fillVideoView(Context context, String videoUri, String imageFileUri, String imageUrl, final String impressionUrl) {
        Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView(), videoUri = " + videoUri);

        // Show the cover image under the video
        fillNormalImageView(context, imageFileUri, imageUrl, null);

        // The video view is created once with match-parent size and reused; its listeners are
        // replaced on every call.
        if (videoView == null) {
            videoView = new VideoView(context);
            videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().onCompletion(), Video Play Completion.");
                // Hiding the video on completion uncovers the cover image added underneath by
                // fillNormalImageView.
                HSNativeAdPrimaryView.this.videoView.setVisibility(View.GONE);

                // Playback completed, send the impression url
                com.tormerio.nativeads.base.NativeAdFactory.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().onCompletion().run()");

                        HSHttpConnection hsHttpConnection = new HSHttpConnection(impressionUrl);
                        hsHttpConnection.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
                            @Override
                            public void onConnectionFinished(HSHttpConnection hsHttpConnection) {
                                Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFinished()");
                                if (hsHttpConnection == null) {
                                    Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFinished(), hsHttpConnection == null");
                                } else {
                                    Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFinished(), hsHttpConnection.getResponseCode() = " + hsHttpConnection.getResponseCode());
                                    // Only a 200 response is logged as success; other codes are
                                    // only logged with their value.
                                    if (hsHttpConnection.getResponseCode() == 200) {
                                        Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFinished(), Send Impression Url Success!");
                                    }
                                }
                            }

                            @Override
                            public void onConnectionFailed(HSHttpConnection hsHttpConnection, HSError hsError) {
                                Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFailed()");
                                if (hsError == null) {
                                    Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFailed(), hsError == null");
                                } else {
                                    Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().run().onConnectionFailed(), hsError.getMessage() = " + hsError.getMessage());
                                }
                            }
                        });
                        hsHttpConnection.startAsync();
                    }
                });
            }
        });

        // The error is handled here, so the completion listener does not run and no impression
        // request is sent after a playback error.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug("HSLog.NativeAdPrimaryView", "fillVideoView().onError(), Video Play Error, what = " + what);
                // Return true, so onCompletion() is not called; hide the videoView here
                HSNativeAdPrimaryView.this.videoView.setVisibility(View.GONE);
                return true;
            }
        });

        // If both image sources were empty, fillNormalImageView returned without clearing, so
        // older children stay; the video itself is still detached from any earlier parent here.
        ViewParent videoParent = videoView.getParent();
        if (videoParent != null && videoParent instanceof ViewGroup) {
            ((ViewGroup) videoParent).removeAllViews();
        }

        // The view is made visible again because an earlier completion or error may have left it
        // GONE.
        videoView.setVisibility(View.VISIBLE);
        addView(videoView);
        videoView.setVideoPath(videoUri);

        videoView.start();// 开始播放视频
    }

    /**
     * Creates the image view with the stored scale type if needed, but does not add it to this
     * layout; only fillNormalImageView does that.
     */
    public ImageView getNormalImageView() {
        if (normalImageView == null) {
            normalImageView = new ImageView(getContext());
            normalImageView.setScaleType(imageScaleType);
        }
        return normalImageView;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (normalImageView != null) {
            normalImageView.setClickable(clickable);
        }
    }
}
