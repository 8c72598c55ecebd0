/*
 * Runs MoPub native ads through AbstractNativeAd. loadAd discards the previous loader, ad and
 * rendered view, arms the 60-second message 102, and requests five assets through a new
 * MoPubNative with a static renderer. The callbacks cancel the message and either call
 * startLoading with the configured icon flag or set BLANK and report code 1 or 6. registerView
 * then has AdapterHelper render nativeAd into adView with the same view binder and places it first
 * in the container, and clearGroup moves its privacy icon into the given group. Clicks on the
 * app's own ad view are forwarded to adView, and the text getters read a StaticNativeAd, giving
 * null before a load or for any other kind of ad.
 */
package com.tormerio.nativeads.base.mopub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.R;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.NativeAdContainerView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.List;

public class MopubNativeAd extends AbstractNativeAd {

    /**
     * Probes for the SDK by loading its loader class by name, returning false instead of throwing
     * when the library is absent.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.mopub.nativeads.MoPubNative");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private NativeAd nativeAd;
    /**
     * Loader for the current request; each loadAd destroys it and builds a new one.
     */
    private MoPubNative nativeLoader;
    /**
     * The MoPub-rendered view. It is built in registerView and reset to null on every load.
     */
    private View adView;

    /**
     * Ad unit id handed to each new MoPubNative.
     */
    private String placementId3;

    public MopubNativeAd(Context context, String placementId3, long expiredTimeMillis, float freeRate, String HSPlacementName, AdRequestLimiter controller, AdMediaConfig adMediaConfig) {
        super(context, expiredTimeMillis, freeRate, HSPlacementName, controller, adMediaConfig);

        this.placementId3 = placementId3;
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.MopubNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());

        // A refused request returns false and leaves the previous ad and view in place.
        if (!requestLimiter.canFetch()) {
            return false;
        }

        state = AdState.AD_REQUESTING;
        // Clearing adView, the loader and nativeAd means clearGroup, the click forwarder and the
        // getters see no ad until the new request succeeds.
        adView = null;

        if (nativeLoader != null) {
            nativeLoader.destroy();
            nativeLoader = null;
        }
        nativeAd = null;

        // 102 is the request timeout message
        messageHandler.sendEmptyMessageDelayed(102, 60000L);

        nativeLoader = new MoPubNative(context, placementId3, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd displayObject) {
                Logger.debug("HSLog.MopubNativeAd", "onNativeLoad(), displayObject = " + displayObject);
                messageHandler.removeMessages(102);

                nativeAd = displayObject;

                if (nativeAd == null) {
                    Logger.debug("HSLog.MopubNativeAd", "Load Success, But The nativeAd is Null, Return!");
                    state = AdState.BLANK;
                    notifyLoadFailed(6, "Mopub's ad is null");

                } else {
                    // Only the icon flag comes from the display options; MoPub always passes false
                    // for media.
                    boolean showIcon = adConfig.getOptions().showIcon;

                    startLoading(showIcon, false);
                }

            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Logger.debug("HSLog.MopubNativeAd", "onNativeFail(), errorCode = " + errorCode);

                messageHandler.removeMessages(102);
                state = AdState.BLANK;

                // Both branches report code 1; only the message differs, naming the MoPub error
                // when one is given.
                if (errorCode == null) {
                    notifyLoadFailed(1, "Unknow, Mopub SDK Error, errorCode is empty!");
                } else {
                    notifyLoadFailed(1, "native fail: " + errorCode);
                }
            }

        });

        // Asks for title, text, main image, call to action and icon, which are the fields the
        // getters below read.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE);

        RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();

        // Registered before makeRequest. registerView calls createViewBinder as well, so both use
        // mopub_container_view and the same privacy-icon id.
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(createViewBinder());

        nativeLoader.registerAdRenderer(adRenderer);
        nativeLoader.makeRequest(requestParameters);

        requestLimiter.recordRequest();

        return true;
    }

    /**
     * Builds a fresh binder for the same layout and privacy-icon id on each call.
     */
    private ViewBinder createViewBinder() {
        return new ViewBinder.Builder(R.layout.mopub_container_view)
                .privacyInformationIconImageId(R.id.privacy_infomation_icon_image)
                .build();
    }

    @Override
    protected void clearGroup(Context context, ViewGroup group) {
        // Does nothing until registerView has built adView.
        if (group != null && adView != null) {

            group.removeAllViews();
            group.setVisibility(View.VISIBLE);
            // The icon is detached from its parent inside adView before being added to group,
            // because an Android view can have only one parent and addView would throw otherwise;
            // afterwards adView no longer contains the icon.
            ImageView privacyIcon = ((ImageView) adView.findViewById(R.id.privacy_infomation_icon_image));
            ((ViewGroup)privacyIcon.getParent()).removeView(privacyIcon);
            group.addView(privacyIcon);
        }
    }

    @Override
    public void registerView(Context context, NativeAdContainerView adContainer) {
        // With a null container no rendering happens and adView keeps its current value.
        if (adContainer != null) {
            AdapterHelper adHelper;
            adHelper = new AdapterHelper(context, 0, 2);
            // No existing view is passed in for reuse, so the helper builds a new view from the
            // binder's layout for the current nativeAd.
            adView = adHelper.getAdView(null, adContainer, nativeAd, createViewBinder());
        }
        super.registerView(context, adContainer);
        // The rendered view goes in at index 0, ahead of the children already in the container,
        // and only when rendering produced one.
        if (adContainer != null && adView != null) {
            adContainer.addView(adView, 0);
        }
    }

    @Override
    public AdVendor getVendor() {
        return AdVendor.MOPUB;
    }

    /**
     * MoPub has no body: it is empty, the advertiser null.
     */
    @Override
    public String getBody() {
        return "";
    }

    /**
     * The getters return null when no ad has loaded or when extractStaticAd finds no
     * StaticNativeAd.
     */
    @Override
    public String getTitle() {
        StaticNativeAd staticNativeAd = extractStaticAd(nativeAd);
        return staticNativeAd == null ? null : staticNativeAd.getTitle();
    }

    @Override
    public String getSubTitle() {
        StaticNativeAd staticNativeAd = extractStaticAd(nativeAd);
        return staticNativeAd == null ? null : staticNativeAd.getText();
    }

    @Override
    public String getIconUrl() {
        StaticNativeAd staticNativeAd = extractStaticAd(nativeAd);
        return staticNativeAd == null ? null : staticNativeAd.getIconImageUrl();
    }

    @Override
    public String getCoverImageUrl() {
        StaticNativeAd staticNativeAd = extractStaticAd(nativeAd);
        return staticNativeAd == null ? null : staticNativeAd.getMainImageUrl();
    }

    @Override
    public String getAdvertiser() {
        return null;
    }

    @Override
    public String getCallToAction() {
        StaticNativeAd staticNativeAd = extractStaticAd(nativeAd);
        return staticNativeAd == null ? null : staticNativeAd.getCallToAction();
    }

    @Override
    protected void setupAdView(View adView) {
        // The adView parameter is the app's view and shadows the field; the listener set on it
        // forwards each click to the MoPub-rendered field view.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick runs whatever click handling adView carries. Before registerView
                // has built adView, the click is dropped.
                if (MopubNativeAd.this.adView != null) {
                    MopubNativeAd.this.adView.performClick();
                }
            }
        });
    }

    /**
     * clickableViews is ignored; only adView receives the forwarding click listener.
     */
    @Override
    protected void setupAdViewWithList(View adView, List<View> clickableViews) {
        setupAdView(adView);
    }

    @Override
    protected void setupContainerView(View containerView) {

    }

    /**
     * Returns null for a null ad or when its underlying ad is not a StaticNativeAd, which makes
     * every asset getter return null.
     */
    private StaticNativeAd extractStaticAd(NativeAd nativeAd) {
        if (nativeAd != null) {
            BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
            if (baseNativeAd instanceof StaticNativeAd) {
                return (StaticNativeAd) baseNativeAd;
            }
        }
        return null;
    }
}
