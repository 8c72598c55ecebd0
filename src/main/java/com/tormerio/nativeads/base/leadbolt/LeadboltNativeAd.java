/*
 * Connects the Leadbolt AppTracker SDK to AbstractNativeAd. The constructor builds one listener,
 * installs it with AppTracker and starts a session for the app id. loadAd later reinstalls that
 * listener, arms the 60-second message 102 and asks AppTracker for native ads sized 1200 by 627.
 * On success the first ad is kept in nativeAd and startLoading runs with icon and media off; on an
 * error, an empty list or a null ad the state becomes BLANK and a failure code is reported.
 * Impressions and clicks go straight to the kept ATNativeAd, so the view setup methods expect
 * onNativeAdLoaded to have stored one.
 */
package com.tormerio.nativeads.base.leadbolt;

import android.content.Context;
import android.view.View;

import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;

import java.util.ArrayList;
import java.util.List;

public class LeadboltNativeAd extends AbstractNativeAd {

    /**
     * Probes for the SDK by loading its native ad class by name, returning false instead of
     * throwing when the library is absent.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.apptracker.android.nativead.ATNativeAd");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private ATNativeAd nativeAd;
    /**
     * Kept so that loadAd can hand this same listener back to AppTracker before each request.
     */
    private ATNativeListener nativeListener;

    public LeadboltNativeAd(Context context, String appId, long expiredTimeMillis, float freeRate, String HSPlacementName, AdRequestLimiter controller, AdMediaConfig adMediaConfig) {
        super(context, expiredTimeMillis, freeRate, HSPlacementName, controller, adMediaConfig);


        // AppTracker keeps one listener for the whole process, so loadAd sets this ad's listener
        // again before each request.
        AppTracker.setNativeListener(nativeListener = new ATNativeListener() {
            @Override
            public void onNativeAdLoaded(ArrayList<ATNativeAd> atNativeAds) {
                Logger.debug("HSLog.LeadboltNativeAd", "onNativeAdLoaded(), atNativeAds.size() = " + atNativeAds.size());

                messageHandler.removeMessages(102);

                // An empty list reports code 3, while a list whose first entry is null reports
                // code 6.
                if (atNativeAds.isEmpty()) {
                    Logger.debug("HSLog.LeadboltNativeAd", "onNativeAdLoaded(), Load Success, But The atNativeAds List is Empty, Return!");
                    state = BaseNativeAd.AdState.BLANK;
                    notifyLoadFailed(3, "Leadbolt's ad list is empty");
                    return;
                }

                nativeAd = atNativeAds.get(0);

                if (nativeAd == null) {
                    Logger.debug("HSLog.LeadboltNativeAd", "Leadbolt\'s ad is null");
                    state = BaseNativeAd.AdState.BLANK;
                    notifyLoadFailed(6, "Leadbolt's ad is null");
                } else {
                    startLoading(false, false);
                }
            }

            @Override
            public void onNativeAdFailed(int errorCode) {
                Logger.debug("HSLog.LeadboltNativeAd", "onNativeAdFailed(),  errorCode = " + errorCode);

                messageHandler.removeMessages(102);
                state = BaseNativeAd.AdState.BLANK;
                // SDK codes 0, 1 and 3 map to failure codes 6, 2 and 3; any other value, 2
                // included, maps to 1. For example errorCode 1 reports failure code 2.
                switch (errorCode) {
                    case 0:
                        notifyLoadFailed(6, "errorCode = " + errorCode);
                        break;

                    case 1:
                        notifyLoadFailed(2, "errorCode = " + errorCode);
                        break;

                    case 3:
                        notifyLoadFailed(3, "errorCode = " + errorCode);
                        break;

                    default:
                        notifyLoadFailed(1, "errorCode = " + errorCode);
                        break;
                }
            }
        });

        AppTracker.startSession(context, appId);
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.LeadboltNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());

        // A refused request returns false with no change to state, listener or handler.
        if (!requestLimiter.canFetch()) {
            return false;
        }

        state = BaseNativeAd.AdState.AD_REQUESTING;

        // 102 is the request timeout message
        messageHandler.sendEmptyMessageDelayed(102, 60000L);

        ATNativeAdOptions options = new ATNativeAdOptions();
        options.setWidth(1200);
        options.setHeight(627);
        AppTracker.setNativeListener(nativeListener);
        AppTracker.loadNativeAds(options);

        // The request counts against the limiter only after loadNativeAds has been called.
        requestLimiter.recordRequest();
        return true;
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.LEADBOLT;
    }

    @Override
    public String getBody() {
        // Unlike the Appnext and MoPub adapters, these getters return an empty string rather than
        // null before an ad has loaded.
        return nativeAd == null? "" : nativeAd.getDescription();
    }

    @Override
    public String getTitle() {
        return nativeAd == null? "" : nativeAd.getTitle();
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return nativeAd == null? "" : nativeAd.getIconUrl();
    }

    @Override
    public String getCoverImageUrl() {
        return nativeAd == null? "" : nativeAd.getMediaUrl();
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    @Override
    public String getCallToAction() {
        return nativeAd == null? "" : nativeAd.getCallToAction();
    }

    @Override
    protected void setupAdView(View adView) {
        // Passing null is harmless because setupAdViewWithList does not read clickableViews.
        setupAdViewWithList(adView, null);
    }

    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        // Records the impression at once and routes clicks on adView to the SDK with this object's
        // context; clickableViews is not used and notifyClicked is not called here.
        nativeAd.doImpression();

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeAd.doClick(context);
            }
        });

    }

    @Override
    protected void setupContainerView(View containerView) {

    }

}
