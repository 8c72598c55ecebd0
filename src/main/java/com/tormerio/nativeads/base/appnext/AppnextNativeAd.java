/*
 * Adapts the Appnext SDK to AbstractNativeAd. loadAd checks the shared request limiter, arms a
 * 60-second message 102 on the base class handler, and asks a fresh AppnextAPI for one ad. The
 * listener cancels that message on every outcome. It then either keeps the first returned ad and
 * hands off to startLoading, or sets the state to BLANK and reports a numeric failure code. The
 * text getters read the kept ad and return null until one has loaded, and the view setup methods
 * report impressions and clicks through the same AppnextAPI instance, so they rely on loadAd
 * having run first.
 */
package com.tormerio.nativeads.base.appnext;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AppnextNativeAd extends AbstractNativeAd {

    /**
     * Probes for the SDK by loading its API class by name, returning false instead of throwing
     * when the library is absent from the classpath.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.appnext.appnextsdk.API.AppnextAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private AppnextAPI appnextApi;
    private AppnextAd appnextAd;
    /**
     * Placement id handed to each new AppnextAPI that loadAd creates.
     */
    private String placementId2;

    public AppnextNativeAd(Context context, String placementId2, long expiredTimeMillis, float freeRate, String HSPlacementName, AdRequestLimiter controller, AdMediaConfig adMediaConfig) {
        super(context, expiredTimeMillis, freeRate, HSPlacementName, controller, adMediaConfig);

        this.placementId2 = placementId2;
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.AppnextNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());

        // When the limiter refuses, nothing changes and false is returned; otherwise the request
        // is recorded against the limiter only after loadAds has been issued.
        if (requestLimiter.canFetch()) {
            state = BaseNativeAd.AdState.AD_REQUESTING;

            // The previous AppnextAPI is finished and the old ad dropped, so the getters return
            // null while the new request runs and setupAdView has nothing stale to report against.
            if (appnextApi != null) {
                appnextApi.finish();
                appnextApi = null;
            }
            appnextAd = null;

            // 102 is the request timeout message
            messageHandler.sendEmptyMessageDelayed(102, 60000L);

            appnextApi = new AppnextAPI(context, placementId2);

            appnextApi.setAdListener(new AppnextAPI.AppnextAdListener() {
                @Override
                public void onAdsLoaded(List<AppnextAd> apps) {
                    Logger.debug("HSLog.AppnextNativeAd", "onAdsLoaded(), apps.size() = " + apps.size());

                    // Only the first entry is kept, which matches the count of 1 requested in
                    // loadAds.
                    List<AppnextAd> appnextAds = new ArrayList<>(apps);
                    // Cancelling the timeout before branching stops it from firing after an empty
                    // result as well as after a real ad.
                    messageHandler.removeMessages(102);

                    if (appnextAds.isEmpty()) {
                        Logger.debug("HSLog.AppnextNativeAd", "onAdsLoaded(), Load Success, But The appnextAds List is Empty, Return!");
                        state = BaseNativeAd.AdState.BLANK;
                        notifyLoadFailed(3, "Appnext's ad list is empty");
                        return;
                    }

                    appnextAd = appnextAds.get(0);

                    startLoading(false, false);
                }

                @Override
                public void onAdsFailedToLoad(String error) {
                    Logger.debug("HSLog.AppnextNativeAd", "onAdsFailedToLoad(), Appnext Native Ad Request Failed!, error = " + error);
                    messageHandler.removeMessages(102);
                    state = BaseNativeAd.AdState.BLANK;

                    // Checks run in order and the first match wins: an empty or null message gives
                    // 1, then "Server Error" gives 5, "Internal error" 6, "Network" 2, and
                    // anything else 4. For example "Network Server Error" yields 5, not 2.
                    if(TextUtils.isEmpty(error)) {
                        notifyLoadFailed(1, "Unknow, Appnext Native SDK Error, error is null! Return!");
                    } else if (error.contains("Server Error")) {
                        notifyLoadFailed(5, error);
                    } else if (error.contains("Internal error")) {
                        notifyLoadFailed(6, error);
                    } else if (error.contains("Network")) {
                        notifyLoadFailed(2, error);
                    } else {
                        notifyLoadFailed(4, error);
                    }
                }

                // SDK impression and click callbacks are left empty; setupAdView reports both
                // itself and calls notifyClicked on click.
                @Override
                public void adImpression(AppnextAd appnextAd) {

                }

                @Override
                public void adClicked(AppnextAd appnextAd) {

                }
            });

            appnextApi.loadAds((new AppnextAdRequest()).setCount(1));
            requestLimiter.recordRequest();

            return true;
        }

        return false;
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.APPNEXT;
    }

    @Override
    public String getBody() {
        return "";
    }

    /**
     * Title, subtitle and image getters return null until onAdsLoaded stores an ad, and again once
     * the next loadAd clears it.
     */
    @Override
    public String getTitle() {
        return appnextAd == null? null : appnextAd.getAdTitle();
    }

    @Override
    public String getSubTitle() {
        return appnextAd == null? null : appnextAd.getAdDescription();
    }

    @Override
    public String getIconUrl() {
        return appnextAd == null? null : appnextAd.getImageURL();
    }

    @Override
    public String getCoverImageUrl() {
        return appnextAd == null? null : appnextAd.getImageURLWide();
    }

    @Override
    public String getAdvertiser() {
        return null;
    }

    /**
     * The call to action is the fixed text "INSTALL" whatever the ad holds.
     */
    @Override
    public String getCallToAction() {
        return "INSTALL";
    }

    @Override
    protected void setupAdView(View adView) {
        // The impression is reported as soon as the view is set up, and only when both an API
        // instance and a loaded ad exist.
        if (appnextApi != null & appnextAd != null) {
            appnextApi.adImpression(appnextAd);
        }

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appnextApi != null & appnextAd != null) {
                    appnextApi.adClicked(appnextAd);
                }

                notifyClicked();
            }
        });
    }

    /**
     * clickableViews is ignored; only adView receives the click listener.
     */
    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        setupAdView(adView);
    }

    @Override
    protected void setupContainerView(View containerView) {

    }
}
