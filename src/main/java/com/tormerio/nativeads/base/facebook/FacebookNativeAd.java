/*
 * Wraps one Facebook SDK NativeAd behind AbstractNativeAd. loadAd checks the request limiter, arms
 * a 60-second message 102 on the base handler and starts the SDK load. The listener cancels that
 * message, then either calls startLoading with icon and media flags from the display options or
 * sets BLANK and reports a failure code through mapErrorCode. The getters read straight from the
 * SDK object, and the view methods register and unregister views with it and add its AdChoices
 * view. notifyExpired only tests whether the configured media type is MEDIA; that result turns the
 * icon off and selects the Facebook media view in showMedia.
 */
package com.tormerio.nativeads.base.facebook;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;

import java.util.List;

/**
 * Native ad backed by the Facebook SDK. One NativeAd is created in the constructor and reused by
 * every loadAd call.
 */
public class FacebookNativeAd extends AbstractNativeAd {

    /**
     * Probes for the SDK by loading its NativeAd class by name, returning false instead of
     * throwing when the library is absent.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.facebook.ads.NativeAd");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private com.facebook.ads.NativeAd nativeAd;

    public FacebookNativeAd(Context context, String placementId, String facebookTestDeviceId, long expiredTimeMillis, float freeRate,
                            String HSPlacementName, AdRequestLimiter controller, final AdMediaConfig adMediaConfig) {
        super(context, expiredTimeMillis, freeRate, HSPlacementName, controller, adMediaConfig);

        nativeAd = new com.facebook.ads.NativeAd(context, placementId);
        // The listener is attached once here, so loadAd only has to start the request.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Logger.debug("HSLog.FacebookNativeAd", "onAdLoaded(), ad = " + ad);

                messageHandler.removeMessages(102);
                if (ad == null) {
                    Logger.debug("HSLog.FacebookNativeAd", "onAdLoaded(), Load Success, But The ad is Null, Return!");

                    state = BaseNativeAd.AdState.BLANK;
                    // Failure code 6 is the same value mapErrorCode gives for the SDK's internal
                    // error.
                    notifyLoadFailed(6, "Facebool's ad is null");

                } else {

                    DisplayOptions displayOptions = adMediaConfig.getOptions();

                    // With media type MEDIA the icon is off regardless of displayOptions.showIcon;
                    // otherwise the option decides. The media flag always comes from the options.
                    boolean showIcon = notifyExpired() ? false : displayOptions.showIcon;

                    startLoading(showIcon, displayOptions.showMedia);
                }
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Logger.debug("HSLog.FacebookNativeAd", "onError(), Facebook Native Ad Request Failed!");

                messageHandler.removeMessages(102);
                state = BaseNativeAd.AdState.BLANK;

                // A missing error object reports code 1, the same fallback mapErrorCode uses for
                // unlisted SDK codes.
                if (error == null) {
                    notifyLoadFailed(1, "Unknow, Facebook Native SDK Error, error is null! Return!");
                } else {
                    notifyLoadFailed(mapErrorCode(error.getErrorCode()), error.getErrorMessage());
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.debug("HSLog.FacebookNativeAd", "onAdClicked()");

                notifyClicked();
            }
        });

        // AdSettings.addTestDevice is a static call, so the id applies SDK-wide; it is added only
        // while debugging and only when an id was supplied.
        if (Logger.isDebugging() && !TextUtils.isEmpty(facebookTestDeviceId)) {
            AdSettings.addTestDevice(facebookTestDeviceId);
        }
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.FacebookNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());

        // A refused request leaves the state and the handler untouched.
        if (!requestLimiter.canFetch()) {
            return false;
        }

        state = BaseNativeAd.AdState.AD_REQUESTING;

        messageHandler.sendEmptyMessageDelayed(102, 60000L);
        Logger.debug("HSLog.FacebookNativeAd", "loadAd(), handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000 milliSec");

        // The same NativeAd is loaded again on every call, and the listener set in the constructor
        // handles each result.
        nativeAd.loadAd();
        requestLimiter.recordRequest();

        return true;
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.FACEBOOK;
    }

    /**
     * Body, title, subtitle and call to action come straight from the SDK object and reflect its
     * latest load.
     */
    @Override
    public String getBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getSubTitle() {
        return nativeAd.getAdSubtitle();
    }

    @Override
    public String getIconUrl() {
        // A missing image gives an empty string rather than null; the cover image getter follows
        // the same rule.
        NativeAd.Image icon = nativeAd.getAdIcon();
        return icon == null ? "" : icon.getUrl();
    }

    @Override
    public String getCoverImageUrl() {
        NativeAd.Image coverImage = nativeAd.getAdCoverImage();
        return coverImage == null ? "" : coverImage.getUrl();
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    protected void setupAdView(View adView) {
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        Logger.debug("HSLog.FacebookNativeAd", "startTracking()");
        try {
            // An IllegalArgumentException from registration is swallowed and logged only while
            // debugging, so view setup carries on without it.
            nativeAd.registerViewForInteraction(adView, clickableViews);
        } catch (IllegalArgumentException e) {
            if (Logger.isDebugging()) {
                Logger.error("HSLog.FacebookNativeAd", e.toString());
            }
        }
    }

    @Override
    protected void setupContainerView(View containerView) {
        // Releases the views registered with the SDK for this ad.
        nativeAd.unregisterView();
    }

    @Override
    protected void clearGroup(Context context, ViewGroup group) {
        // Replaces whatever the group holds with a single AdChoicesView for this ad and makes the
        // group visible; a null group is skipped.
        if (group != null) {
            group.removeAllViews();
            group.setVisibility(View.VISIBLE);
            group.addView(new AdChoicesView(context, nativeAd, true));
        }
    }

    @Override
    protected void showMedia(Context context, HSNativeAdPrimaryView targetView) {
        Logger.debug("HSLog.FacebookNativeAd", "handleAdMediaDisplay(), FacebookNativeAd");
        // For the MEDIA type the Facebook media view is filled from the cover image URL and the
        // SDK ad; every other type uses the base class rendering.
        if (notifyExpired()) {
            targetView.fillFacebookMediaView(context, getCoverImageUrl(), nativeAd);
        } else {
            super.showMedia(context, targetView);
        }
    }

    // Maps Facebook SDK error codes to the internal load-failure codes
    private int mapErrorCode(int errorCode) {
        // For example NO_FILL_ERROR_CODE becomes 3, the same code the other adapters report for an
        // empty ad list; any code not listed falls back to 1.
        switch (errorCode) {
            case AdError.INTERNAL_ERROR_CODE:
                return 6;
            case AdError.NETWORK_ERROR_CODE:
                return 2;
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                return 4;
            case AdError.NO_FILL_ERROR_CODE:
                return 3;
            case AdError.SERVER_ERROR_CODE:
                return 5;
            default:
                return 1;

        }
    }

    /**
     * Returns true exactly when the configured media type is MEDIA; nothing is notified.
     */
    public boolean notifyExpired() {
        return adConfig.getMediaType() == AdMediaConfig.MediaType.MEDIA;
    }
}
