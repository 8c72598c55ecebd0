/*
 * Runs one native ad from load to expiry and binds it to a container view. Its state moves from
 * BLANK through PRE_CACHING to LIVING, then to WILL_EXPIRE and EXPIRED, driven by delayed messages
 * 100 to 103 on messageHandler. A subclass reports its load result through onAdLoaded or
 * onAdFailed; onAdLoaded calls startLoading, which either goes LIVING at once or runs
 * preCacheAndNotify to download the icon, cover and video on the factory executor first. Every
 * listener callback is posted to listenerHandler and checks listener again when it runs, so a
 * listener cleared in between hears nothing. registerViewWithList fills the container's text, icon
 * and media views, wraps the container, then hands it to the subclass through setupAdView or
 * setupAdViewWithList.
 */
package com.tormerio.nativeads.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.adreport.api.HSAdCaffeReportManager;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;
import com.tormerio.nativeads.base.api.NativeAdListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractNativeAd extends BaseNativeAd {

	/**
	 * The no-fill code: the processor stops on it (as on 2) until the next refresh.
	 */
	public static final int ERROR_CODE_NO_FILL = 3;

	/**
	 * Static and shared by every instance: images are cached in memory but not on disk, and
	 * showIcon uses these options for both the cached file and the URL fallback.
	 */
	protected static DisplayImageOptions DEFAULT_IMAGE_OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).build();

	protected Context context;

	protected NativeAdListener listener;
	protected AdRequestLimiter requestLimiter;
	/**
	 * Starts as UNKNOWN; in this class it is only read by toString.
	 */
	protected AdContentType adType = AdContentType.UNKNOWN;

	/**
	 * Set once in the constructor from the wall clock and returned unchanged by getExpireTime.
	 */
	protected long createTime;
	/**
	 * Milliseconds from going LIVING to EXPIRED; the WILL_EXPIRE message is queued 100000 ms
	 * earlier, so liveTime 3600000 gives the warning at 3500000 ms and expiry at 3600000 ms.
	 */
	protected long liveTime;
	protected BaseNativeAd.AdState state;
	/**
	 * Returned as is by getPriority.
	 */
	protected float aspectRatio;

	/**
	 * File URI of the pre-cached icon, set only when the download reports success; getAdId returns
	 * it, showIcon loads it and release deletes the file.
	 */
	protected String iconFileUri;
	/**
	 * File URI of the pre-cached cover image; getAdKey returns it, showMedia passes it on and
	 * release deletes the file.
	 */
	protected String imageFileUri;

	protected String videoFileUri;
	protected String placementId;
	protected AdMediaConfig adConfig;
	/**
	 * Null until a non-null listener is added and again after the expiry notice; each notify
	 * method posts nothing while it is null.
	 */
	protected Handler listenerHandler;

	/**
	 * Volatile because release sets it on the caller's thread while the download callback, which
	 * may run elsewhere, reads it.
	 */
	private volatile boolean released;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the ad, so the state
	 * changes made in this handler run on that thread.
	 */
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 103: // media pre-caching timed out
					// The download outran its 60000 ms limit: the ad goes LIVING without cached
					// files, and the later download callback finds state no longer PRE_CACHING and
					// sends no second success notice.
					state = AdState.LIVING;
					messageHandler.sendEmptyMessageDelayed(100, liveTime);
					// Both timers count from the moment the ad goes LIVING; 101 fires 100000 ms
					// before 100.
					messageHandler.sendEmptyMessageDelayed(101, liveTime - 100000L);
					notifyLoadSucceed();
					break;
				case 100: // expired
					state = AdState.EXPIRED;
					notifyExpired();
					break;
				case 101: // about to expire
					state = AdState.WILL_EXPIRE;
					notifyWillExpire();
					break;
				case 102: // request timed out
					state = AdState.BLANK;
					notifyLoadFailed(8, "Request NativeAd Time Out!");
					break;
				default:
					break;
			}
		}
	};


	/**
	 * Only stores arguments and starts in BLANK; no message is queued until loading begins.
	 */
	public AbstractNativeAd(Context context, long liveTime, float aspectRatio, String placementId, AdRequestLimiter requestLimiter, AdMediaConfig adConfig) {
		this.context = context;
		this.liveTime = liveTime;
		this.aspectRatio = aspectRatio;
		this.placementId = placementId;
		this.requestLimiter = requestLimiter;
		this.adConfig = adConfig;

		createTime = System.currentTimeMillis();
		state = AdState.BLANK;
	}

	@Override
	public void addListener(NativeAdListener listener) {
		addListenerWithHandler(listener, null);
	}

	/**
	 * Only one listener is kept, and a new one replaces the old. A null listener clears both
	 * listener and handler. When isExpired() holds, the listener is called at once on the caller's
	 * thread and not stored. Otherwise its callbacks are posted to the given handler, or to the
	 * main looper when handler is null.
	 */
	@Override
	public void addListenerWithHandler(NativeAdListener listener, Handler handler) {

		Logger.debug("HSLog.NativeAd", "setNativeAdListener(), listener = " + listener + ", handler = " + handler);

		if (listener == null) {
			this.listener = null;
			this.listenerHandler = null;
		} else {
			Logger.debug("HSLog.NativeAd", "setNativeAdListener(), is expired = " + this.isExpired());

			// An expired ad answers synchronously on the caller's thread, and any listener stored
			// earlier stays in place.
			if (this.isExpired()) {
				listener.onNativeAdExpired(this);
			} else {
				this.listener = listener;
				// With the default handler every callback arrives on the main thread.
				this.listenerHandler = (handler == null ? new Handler(Looper.getMainLooper()) : handler);
			}
		}
	}

	public void setIconFileUri(String iconFileUri) {
		this.iconFileUri = iconFileUri;
	}

	public void setImageFileUri(String imageFileUri) {
		this.imageFileUri = imageFileUri;
	}

	public void setVideoFileUri(String videoFileUri) {
		this.videoFileUri = videoFileUri;
	}

	@Override
	public boolean isExpired() {
		return state == AdState.EXPIRED;
	}

	@Override
	public boolean isExpiring() {
		return state == AdState.WILL_EXPIRE;
	}

	@Override
	public long getExpireTime() {
		return createTime;
	}

	@Override
	public AdState getState() {
		return state;
	}

	@Override
	public String getAdId() {
		// Returns the icon file URI rather than a vendor id; release and toString rely on this
		// mapping.
		return iconFileUri;
	}

	@Override
	public String getAdKey() {
		// Returns the cover image file URI; showMedia and release rely on this mapping.
		return imageFileUri;
	}

	public String getVideoFileUri() {
		return videoFileUri;
	}

	@Override
	public float getPriority() {
		return aspectRatio;
	}

	@Override
	public void registerView(Context context, com.tormerio.nativeads.base.api.NativeAdContainerView hsNativeAdContainerView) {

		registerViewWithList(context, hsNativeAdContainerView, null);
	}

	/**
	 * With a null adList the subclass gets setupAdView, otherwise setupAdViewWithList; a null
	 * container only logs and nothing is reported.
	 */
	public void registerViewWithList(Context context, com.tormerio.nativeads.base.api.NativeAdContainerView hsNativeAdContainerView, List<View> adList) {

		Logger.debug("HSLog.NativeAd", "registerView()");

		if (hsNativeAdContainerView == null) {
			Logger.debug("HSLog.NativeAd", "registerView(), hsNativeAdContainerView is null, Return Null!");
		} else {
			Analytics.logEvent("AdNative_RegisterView", "Vendor", getVendor().name());

			// The cast requires this package's container subclass; any other implementation throws
			// ClassCastException here.
			NativeAdContainerView nativeAdContainerView = (NativeAdContainerView) hsNativeAdContainerView;
			if (nativeAdContainerView.getNativeAd() != null) {
				// If the container already holds an ad, which may be a different one, that ad
				// re-binds the container view through its own setupContainerView before this ad
				// takes over.
				nativeAdContainerView.getNativeAd().bindContainer(nativeAdContainerView);
			}

			// ad title
			View adTitleView = nativeAdContainerView.getAdTitleView();
			if (adTitleView != null) {
				adTitleView.setClickable(false);
				if (adTitleView instanceof TextView) {
					((TextView) adTitleView).setText(getTitle());
				}
			}

			// ad sub title
			View adSubTitleView = nativeAdContainerView.getAdSubTitleView();
			if (adSubTitleView != null) {
				adSubTitleView.setClickable(false);
				if (adSubTitleView instanceof TextView) {
					((TextView) adSubTitleView).setText(getSubTitle());
				}
			}

			// ad body
			View adBodyView = nativeAdContainerView.getAdBodyView();
			if (adBodyView != null) {
				adBodyView.setClickable(false);
				if (adBodyView instanceof TextView) {
					((TextView) adBodyView).setText(getBody());
				}
			}

			// ad action
			View adActionView = nativeAdContainerView.getAdActionView();
			if (adActionView != null) {
				adActionView.setClickable(false);
				// Button is a TextView, so both branches set the same call-to-action text.
				if (adActionView instanceof Button) {
					((Button) adActionView).setText(getCallToAction());
				} else if (adActionView instanceof TextView) {
					((TextView) adActionView).setText(getCallToAction());
				}
			}

			// ad choice
			ViewGroup adChoiceView = nativeAdContainerView.getAdChoiceView();
			if (adChoiceView != null) {
				// The choice group is emptied and hidden with INVISIBLE, which keeps its layout
				// space.
				clearGroup(context, adChoiceView);
			}

			// ad icon
			ImageView adIconView = nativeAdContainerView.getAdIconView();
			if (adIconView != null) {
				adIconView.setClickable(false);
				showIcon(adIconView);
			}

			// ad media
			HSNativeAdPrimaryView adPrimaryView = nativeAdContainerView.getAdPrimaryView();
			if (adPrimaryView != null) {
				adPrimaryView.setClickable(false);
				showMedia(context, adPrimaryView);
			}

			// fillCommonGroup reparents containerView into a plain FrameLayout, so setupAdView
			// below works on the view as finally placed.
			nativeAdContainerView.setNativeAd(this);
			nativeAdContainerView.fillCommonGroup(context);

			View containerView = nativeAdContainerView.getContainerView();
			if (containerView != null) {
				containerView.setClickable(false);

				if (adList != null) {
					setupAdViewWithList(containerView, adList);
				} else {
					setupAdView(containerView);
				}
			}

			try {
				// SHOW is reported on every registration; catching NoClassDefFoundError keeps
				// registration working when the report library is absent.
				reportAdEvent(HSAdCaffeReportManager.AdEvent.SHOW);
			} catch (NoClassDefFoundError ignored) {
			}
		}
	}

	/**
	 * A null container is ignored; otherwise the subclass gets the raw container view.
	 */
	public void bindContainer(NativeAdContainerView hsNativeAdContainerView) {
		if (hsNativeAdContainerView != null) {
			setupContainerView(hsNativeAdContainerView.getContainerView());
		}
	}

	protected abstract void setupAdView(View containerView);

	protected abstract void setupAdViewWithList(View containerView, List<View> adList);

	protected abstract void setupContainerView(View containerView);

	@Override
	public void release() {
		listener = null;
		released = true;
		messageHandler.removeMessages(103);
		messageHandler.removeMessages(101);
		messageHandler.removeMessages(100);

		NativeAdFactory.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Each of the three URIs is skipped when empty, and a file is deleted only if it
				// exists and is a regular file.
				String tempFileUri = getAdId();
				if (!TextUtils.isEmpty(tempFileUri)) {
					File tempFile = new File(URI.create(tempFileUri));
					if (tempFile.isFile() && tempFile.exists()) {
						tempFile.delete();
					}
				}

				tempFileUri = getAdKey();
				if (!TextUtils.isEmpty(tempFileUri)) {
					File tempFile = new File(URI.create(tempFileUri));
					if (tempFile.isFile() && tempFile.exists()) {
						tempFile.delete();
					}
				}

				tempFileUri = getVideoFileUri();
				if (!TextUtils.isEmpty(tempFileUri)) {
					File tempFile = new File(URI.create(tempFileUri));
					if (tempFile.isFile() && tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
		});
	}

	/**
	 * With neither icon nor media wanted the ad goes LIVING at once. Otherwise each unwanted asset
	 * gets an empty string, and the third argument, videoUrl, receives getAdvertiser().
	 */
	protected void startLoading(boolean shouldLoadIcon, boolean shouldLoadMedia) {
		if (shouldLoadIcon || shouldLoadMedia) {
			try {
				preCacheAndNotify(shouldLoadIcon ? getIconUrl() : "", shouldLoadMedia ? getCoverImageUrl() : "",
						shouldLoadMedia ? getAdvertiser() : "");
			} catch (NativeAdException e) {
				e.printStackTrace();

				// If preCacheAndNotify throws, the ad still goes LIVING and reports success, just
				// without cached files.
				state = AdState.LIVING;
				messageHandler.sendEmptyMessageDelayed(100, liveTime);
				messageHandler.sendEmptyMessageDelayed(101, liveTime - 100000L);
				notifyLoadSucceed();
			}
		} else {
			state = AdState.LIVING;
			messageHandler.sendEmptyMessageDelayed(100, liveTime);
			messageHandler.sendEmptyMessageDelayed(101, liveTime - 100000L);
			notifyLoadSucceed();
		}
	}

	/**
	 * Sets PRE_CACHING and queues the 60000 ms timeout 103 before handing the download to the
	 * executor. Whichever of the timeout and the download callback comes first moves the ad to
	 * LIVING.
	 */
	protected void preCacheAndNotify(String iconUrl, String coverImageUrl, String videoUrl) throws NativeAdException {
		Logger.debug("HSLog.NativeAd", "preCacheAndNotify(), adVendor = " + getVendor());

		state = AdState.PRE_CACHING;

		messageHandler.sendEmptyMessageDelayed(103, 60000L);
		NativeAdFactory.getInstance().getExecutor().execute(new MediaDownloadRunnable(iconUrl, coverImageUrl,
				videoUrl, AdCacheFolder.getCacheFolderPath(), placementId, messageHandler, new MediaDownloadRunnable
				.ResultListener() {
			@Override
			public void onDownloadFinished(boolean success, String iconFileUri, String imageFileUri, String videoFileUri) {

				Logger.debug("HSLog.NativeAd", "preCacheAndNotify().onMediaDownloadFinished(), success = "
						+ success + ", icon file uri = " + iconFileUri + ", image file uri = " + imageFileUri +
						", video file uri = " + videoFileUri);

				// Cancels the timeout so 103 cannot fire after the callback has handled the
				// result.
				messageHandler.removeMessages(103);

				// On failure the file URIs keep their earlier values and the ad still goes LIVING
				// below; display then falls back to the remote URLs.
				if (success) {
					setIconFileUri(iconFileUri);
					setImageFileUri(imageFileUri);
					setVideoFileUri(videoFileUri);
				}

				if (released) {
					// Calling release again deletes the files whose URIs were just set.
					release();
					return;
				}
				// Stops here when the timeout has already moved the ad to LIVING, or when some
				// other path has changed the state.
				if (state != AdState.PRE_CACHING) {
					return;
				}

				state = AdState.LIVING;
				messageHandler.sendEmptyMessageDelayed(100, liveTime);
				messageHandler.sendEmptyMessageDelayed(101, liveTime - 100000L);
				notifyLoadSucceed();
			}
		}));
	}

	public static class NativeAdException extends Exception {

		public NativeAdException(String detailMessage) {
			super(detailMessage);
		}

	}

	protected void clearGroup(Context context, ViewGroup adChoiceView) {
		if (adChoiceView != null) {
			adChoiceView.removeAllViews();
			adChoiceView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears the old drawable first so a reused view shows no stale icon, and does nothing more
	 * when the ad has no icon URL. It tries the cached file synchronously and falls back to an
	 * asynchronous load from the URL only when the URI is empty or decoding returns null.
	 */
	protected void showIcon(ImageView adIconView) {

		Logger.debug("HSLog.NativeAd", "handleAdIconDisplay()");

		adIconView.setImageDrawable(null);

		if (!TextUtils.isEmpty(getIconUrl())) {
			String tempIconFile = getAdId();

			if (!TextUtils.isEmpty(tempIconFile)) {
				Logger.debug("HSLog.NativeAd", "handleAdIconDisplay(), getIconFileUri() = " + getAdId());

				Bitmap displayBitmap = ImageLoader.getInstance().loadImageSync(tempIconFile, DEFAULT_IMAGE_OPTIONS);
				if (displayBitmap != null) {
					adIconView.setImageBitmap(displayBitmap);

					return;
				}
			}

			if (!TextUtils.isEmpty(getIconUrl())) {
				ImageLoader.getInstance().displayImage(getIconUrl(), adIconView, DEFAULT_IMAGE_OPTIONS);
			}
		}
	}

	protected void showMedia(Context context, HSNativeAdPrimaryView mediaView) {

		Logger.debug("HSLog.NativeAd", "handleAdMediaDisplay()");
		// The view gets both the cached image URI and the remote cover URL; load results come back
		// through primaryViewListener.
		mediaView.fillNormalImageView(context, getAdKey(), getCoverImageUrl(), primaryViewListener);
	}

	protected void notifyLoadSucceed() {
		Logger.debug("HSLog.NativeAd", "onNativeAdLoadSucceed(), adVendor = " + getVendor());

		// Without a listener handler the notice is dropped, not queued for a later listener.
		if (listenerHandler != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					// The check runs when the runnable executes, so a release or a null listener
					// set after posting silences the callback.
					if (listener != null) {
						listener.onNativeAdLoadSucceed(AbstractNativeAd.this);
					}
				}
			});
		}
	}

	/**
	 * For adapters whose SDK only reports "loaded": stops the request timeout, then pre-caches as
	 * the display options say.
	 */
	protected void onAdLoaded() {
		// Removing the request timeout first keeps 102 from reporting a failure after a successful
		// load.
		messageHandler.removeMessages(102);
		startLoading(adConfig.getOptions().showIcon, adConfig.getOptions().showMedia);
	}

	protected void onAdFailed(int errorCode, String errorMsg) {
		// The timeout is cancelled here as well, so the failure is reported once.
		messageHandler.removeMessages(102);
		state = AdState.BLANK;
		notifyLoadFailed(errorCode, errorMsg);
	}

	/**
	 * Impressions are only logged; listeners hear of none.
	 */
	protected void notifyAdImpressed() {
		Logger.debug("HSLog.NativeAd", "onNativeAdImpressed(), adVendor = " + getVendor());
	}

	protected void notifyLoadFailed(final int errorCode, final String errorMsg) {
		Logger.debug("HSLog.NativeAd", "onNativeAdLoadFailed(), adVendor = " + getVendor() + " reason = "
				+ errorCode + ", error message = " + errorMsg);

		if (listenerHandler != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onNativeAdLoadFailed(AbstractNativeAd.this, errorCode, errorMsg);
					}
				}
			});
		}
	}

	protected void reportAdEvent(HSAdCaffeReportManager.AdEvent event) {
		// Only these two vendors are reported, with the title, icon URL and action text.
		if (getVendor() == BaseNativeAd.AdVendor.ADMOB || getVendor() == BaseNativeAd.AdVendor.FACEBOOK) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("title", getTitle());
				jsonObject.put("icon", getIconUrl());
				jsonObject.put("action", getCallToAction());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				HSAdCaffeReportManager.getInstance().reportAdEvent(getVendor().name(), event, jsonObject);
			} catch (NoClassDefFoundError ignored) {
			}
		}
	}

	protected void notifyClicked() {
		Logger.debug("HSLog.NativeAd", "onNativeAdClicked(), adVendor = " + getVendor());
		// The analytics event is logged on every click, but the listener callback and the CLICK
		// report run only while listenerHandler is set.
		Analytics.logEvent("ADNative_Clicked", "Vendor", getVendor().name());

		if (listenerHandler != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onNativeAdClicked(AbstractNativeAd.this);
					}
				}
			});

			try {
				reportAdEvent(HSAdCaffeReportManager.AdEvent.CLICK);
			} catch (NoClassDefFoundError ignored) {
			}
		}
	}

	private void notifyWillExpire() {
		Logger.debug("HSLog.NativeAd", "onNativeAdWillExpire(), adVendor = " + getVendor());

		if (listenerHandler != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onNativeAdWillExpire(AbstractNativeAd.this);
					}
				}
			});
		}
	}

	private void notifyExpired() {
		Logger.debug("HSLog.NativeAd", "onNativeAdExpired(), adVendor = " + getVendor());

		if (listenerHandler != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onNativeAdExpired(AbstractNativeAd.this);
						// Clearing both fields inside the posted runnable ends all later
						// callbacks, and a listener added afterwards is answered at once because
						// isExpired now holds.
						listener = null;
						listenerHandler = null;
					}
				}
			});
		}
	}

	@Override
	public String toString() {
		return "Native ad:\n-----------------------------------------------\n"
				+ " vendor = " + getVendor()
				+ "\n ad type = " + adType
				+ "\n state = " + state
				+ "\n create date = " + createTime
				+ "\n live time = " + liveTime
				+ "\n title = " + getTitle()
				+ "\n subtitle = " + getSubTitle()
				+ "\n body = " + getBody()
				+ "\n image url = " + getCoverImageUrl()
				+ "\n image file uri = " + getAdKey()
				+ "\n icon url = " + getIconUrl()
				+ "\n icon file uri = " + getAdId()
				+ "\n call to action = " + getCallToAction()
				+ "\n-----------------------------------------------\n";
	}

	private void reportImageDownload(String status) {
		// Each result is logged twice, as a plain event and as a categorized event whose value
		// joins vendor and status.
		Analytics.logEvent("ADNative_ImageDownload", this.getVendor().toString(), status);
		Analytics.logCategorizedEvent("libNativeAdsBase", "ADNative", "ADNative_ImageDownload", this.getVendor().toString() + "_"+status, null, null, null);

		if (Logger.isDebugging()) {
			Logger.debug("ADNative_ImageDownload" + '{' + this.getVendor().toString() + ':' + status + '}');
		}

	}


	/**
	 * Success and failure of the primary image load are reported to analytics; a cancelled load
	 * reports nothing.
	 */
	protected HSNativeAdPrimaryView.ImageCallback primaryViewListener = new HSNativeAdPrimaryView.ImageCallback() {

		@Override
		public void onImageLoaded() {
			reportImageDownload("Success");
		}

		@Override
		public void onImageLoadFailed() {
			reportImageDownload("Failure");
		}

		@Override
		public void onImageLoadCancelled() {
		}
	};
}
