/*
 * Wraps one StartApp native ad behind AbstractNativeAd. The constructor initialises the StartApp
 * SDK with the developer and app ids and creates the StartAppNativeAd loader that every loadAd
 * call reuses. loadAd follows the same limiter, state and delayed-message steps as
 * PubnativeNativeAd, then asks for a single ad and keeps the first result in adDetails, which the
 * getters read. Impressions and clicks are sent by hand through adDetails, not by SDK view
 * tracking.
 */
package com.tormerio.nativeads.base.startapp;

import android.content.Context;
import android.view.View;

import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;
import java.util.List;

public class StartappNativeAd extends AbstractNativeAd {
    public StartappNativeAd(Context context, String developerId, String appId, long adExpireInterval, float placementRatio, String nativeAdsName, AdRequestLimiter requestLimiter, AdMediaConfig clientConfig) {
        super(context, adExpireInterval, placementRatio, nativeAdsName, requestLimiter, clientConfig);
        StartAppSDK.init(context, developerId, appId, false);
        nativeAd = new StartAppNativeAd(context);
    }

    /**
     * Looks the StartApp Ad class up by name, so callers can test for the SDK without touching its
     * types.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.startapp.android.publish.Ad");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private StartAppNativeAd nativeAd;
    /**
     * First ad of the last successful load; null before that, and the getters and the click
     * handler check it.
     */
    private NativeAdDetails adDetails;

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.StartappNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());
        // A refused fetch returns false with no state change, timer or recorded request.
        if (!requestLimiter.canFetch()) {
            return false;
        }
        state = BaseNativeAd.AdState.AD_REQUESTING;
        // Message 102 is queued 60000 ms ahead; the next log line calls it REQUEST_TIMEOUT.
        messageHandler.sendEmptyMessageDelayed(102, 60000L);
        Logger.debug("HSLog.StartappNativeAd", "loadAd(), handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000 milliSec");

        // Asks for exactly one ad with automatic bitmap download off, so the getters expose image
        // URLs only; primary image size 4 is passed through as is.
        NativeAdPreferences preferences = new NativeAdPreferences()
                .setAdsNumber(1)
                .setAutoBitmapDownload(false).setPrimaryImageSize(4);
        nativeAd.loadAd(preferences, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                Logger.debug("HSLog.StartappNativeAd", "onAdLoaded(), adLoaded = " + adDetails);
                ArrayList<NativeAdDetails> nativeAds = nativeAd.getNativeAds();
                // A null or empty list is reported as ERROR_CODE_NO_FILL with an empty message.
                if (nativeAds != null && nativeAds.size() > 0) {
                    NativeAdDetails adDetailsTemp = nativeAds.get(0);
                    // Only index 0 is used; if that entry is null, adDetails becomes null yet
                    // onAdLoaded still runs, and the getters then return "".
                    adDetails = (adDetailsTemp != null) ? adDetailsTemp : null;
                    onAdLoaded();
                } else {
                    onAdFailed(ERROR_CODE_NO_FILL, "");
                }
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                Logger.debug("HSLog.StartappNativeAd", "onAdLoadFailed(), error = " + ad.getErrorMessage());
                // SDK load failures are also reported as ERROR_CODE_NO_FILL, carrying the SDK's
                // error message.
                onAdFailed(ERROR_CODE_NO_FILL, ad.getErrorMessage());
            }
        });
        requestLimiter.recordRequest();
        return true;
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.STARTAPP;
    }

    @Override
    public String getBody() {
        return adDetails == null ? "" : adDetails.getDescription();
    }

    @Override
    public String getTitle() {
        return adDetails == null ? "" : adDetails.getTitle();
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        // The secondary image URL serves as the icon and the primary image URL as the cover.
        return adDetails == null ? "" : adDetails.getSecondaryImageUrl();
    }

    @Override
    public String getCoverImageUrl() {
        return adDetails == null ? "" : adDetails.getImageUrl();
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    @Override
    public String getCallToAction() {
        // Returns "" when either adDetails or its campaign action is null, otherwise the action's
        // toString.
        return adDetails == null ? "" : adDetails.getCampaignAction() == null ? "" : adDetails.getCampaignAction().toString();
    }

    @Override
    protected void setupAdView(View adView) {
        setupAdViewWithList(adView, null);
    }

    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        // Sends an impression on every call while an ad is loaded. clickableViews is ignored, and the whole adView
        // becomes clickable.
        if (adDetails != null) {
            adDetails.sendImpression(context);
        }
        // This replaces any click listener already on adView; a click while adDetails is null does
        // nothing, otherwise the SDK click is sent before listeners are notified.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adDetails != null) {
                    adDetails.sendClick(context);
                    notifyClicked();
                }
            }
        });
    }

    /**
     * Nothing to undo here, since this class keeps no tracking state; containerView is ignored.
     */
    @Override
    protected void setupContainerView(View containerView) {
    }
}
