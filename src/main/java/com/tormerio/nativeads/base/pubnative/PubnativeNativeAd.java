/*
 * Wraps one PubNative native ad behind AbstractNativeAd. loadAd checks the shared requestLimiter,
 * marks the ad as requesting, queues a delayed message and starts a NATIVE request; a success
 * stores the PubnativeAdModel that the getters read. setupAdViewWithList starts impression and
 * click tracking once, and setupContainerView stops it so it can start again. Failure, impression
 * and click callbacks are re-posted to the main looper before reaching the base-class notifiers.
 */
package com.tormerio.nativeads.base.pubnative;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;

import java.util.List;

import net.pubnative.library.request.PubnativeRequest;
import net.pubnative.library.request.model.PubnativeAdModel;

public class PubnativeNativeAd extends AbstractNativeAd {

    private PubnativeRequest request;
    /**
     * Null until a request succeeds; every getter and setupAdViewWithList checks it before use.
     */
    private PubnativeAdModel adModel;
    /**
     * True from a started tracking session until setupContainerView stops it; prevents calling
     * startTracking twice on the same model.
     */
    private boolean tracking;

    /**
     * Looks the PubNative request class up by name, so callers can test for the SDK without
     * referencing its types.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("net.pubnative.library.request.PubnativeRequest");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public PubnativeNativeAd(Context context, String appToken, long adExpireInterval, float placementRatio, String nativeAdsName, AdRequestLimiter requestLimiter, AdMediaConfig clientConfig) {
        super(context, adExpireInterval, placementRatio, nativeAdsName, requestLimiter, clientConfig);
        request = new PubnativeRequest();
        // The token is set once here and travels with every later request made through this
        // object.
        request.setParameter("app_token", appToken);
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.PubnativeNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());
        // When the limiter refuses, nothing is scheduled or recorded and the caller gets false.
        if (!requestLimiter.canFetch()) {
            return false;
        }
        state = BaseNativeAd.AdState.AD_REQUESTING;
        // Queues message 102 on messageHandler to fire 60000 ms (60 s) after the request starts.
        messageHandler.sendEmptyMessageDelayed(102, 60000L);
        request.start(context, PubnativeRequest.Endpoint.NATIVE, new PubnativeRequest.Listener() {
            @Override
            public void onRequestSuccess(PubnativeAdModel pubnativeAdModel) {
                adModel = pubnativeAdModel;
                onAdLoaded();
            }

            @Override
            public void onRequestFail(final Exception e) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Failures are reported with code 100000 and the exception's message,
                        // which may be null.
                        onAdFailed(100000, e.getMessage());
                    }
                });
            }
        });
        // Recorded as soon as the request is started, so a request that later fails still counts
        // against the limiter.
        requestLimiter.recordRequest();
        return true;
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.PUBNATIVE;
    }

    @Override
    public String getBody() {
        // Getters map description to body, banner URL to cover image and CTA text to call to
        // action, returning "" before an ad loads; subtitle and advertiser are always "".
        return adModel == null ? "" : adModel.getDescription();
    }

    @Override
    public String getTitle() {
        return adModel == null ? "" : adModel.getTitle();
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return adModel == null ? "" : adModel.getIconUrl();
    }

    @Override
    public String getCoverImageUrl() {
        return adModel == null ? "" : adModel.getBannerUrl();
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    @Override
    public String getCallToAction() {
        return adModel == null ? "" : adModel.getCtaText();
    }

    @Override
    protected void setupAdView(View adView) {
        setupAdViewWithList(adView, null);
    }

    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        Logger.debug("HSLog.PubnativeNativeAd", "startTracking(), view = " + adView);

        // A repeated call before setupContainerView, or a call with no ad loaded, does nothing;
        // clickableViews is never used.
        if (tracking || adModel == null) {
            return;
        }

        adModel.startTracking(adView, new PubnativeAdModel.Listener() {
            @Override
            public void onAdImpressionConfirmed(final PubnativeAdModel pubnativeAdModel) {
                Logger.debug("HSLog.PubnativeNativeAd", "onAdImpressionConfirmed(), " + pubnativeAdModel + ", model = " + adModel);

                // Posting to the main looper makes notifyAdImpressed, and notifyClicked below, run
                // on the main thread whatever thread the SDK calls back on.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyAdImpressed();
                    }
                });
            }

            @Override
            public void onAdClicked(final PubnativeAdModel pubnativeAdModel) {
                Logger.debug("HSLog.PubnativeNativeAd", "onAdClicked(), " + pubnativeAdModel + ", model = " + adModel);

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyClicked();
                    }
                });
            }
        });
        tracking = true;
    }

    @Override
    public void setupContainerView(View containerView) {
        // Stops tracking and clears the flag so the next setupAdViewWithList can attach to a fresh
        // view; containerView itself is unused.
        if (tracking) {
            if (adModel != null) {
                adModel.stopTracking();
                tracking = false;
            }
        }
    }
}
