/*
 * Adapts the Google AdMob native ad loader to this library's ad model, for both app install ads
 * and content ads. The constructor builds a single AdLoader whose callbacks record which kind
 * arrived, set the state and adType fields shared with the base class, and hand over to
 * startLoading. loadAd() must be called to issue a request, and it posts message 102 that any load
 * callback removes. The text and image getters read whichever SDK ad matches adType.
 * registerView() copies those values into the views of a container and then hands the vendor ad to
 * the container.
 */
package com.tormerio.nativeads.base.admob;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.AdLoader;
import com.tormerio.adreport.api.HSAdCaffeReportManager;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd.AdContentType;
import com.tormerio.nativeads.base.api.BaseNativeAd.AdState;
import com.tormerio.nativeads.base.api.BaseNativeAd.AdVendor;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;
import com.tormerio.nativeads.base.api.NativeAdContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Admob adapter for native ads.
 */
public class AdmobNativeAd extends AbstractNativeAd {

    private String adUnitId;

    private AdLoader adLoader;

    private NativeContentAd contentAd;
    private NativeAppInstallAd appInstallAd;

    /**
     * Checks by reflection whether the AdMob loader class is on the classpath, so callers can test
     * for the SDK without a hard link failure; a ClassNotFoundException yields false.
     */
    public static boolean isSdkAvailable() {
        boolean hasAdmob;
        try {
            Class.forName("com.google.android.gms.ads.AdLoader");
            hasAdmob = true;
        } catch (ClassNotFoundException e) {
            hasAdmob = false;
        }
        return hasAdmob;
    }

    /**
     * The loader is built with adChoiceUnitId, while adUnitId is only kept for loadAd(), where
     * debug builds pass it as a test device id.
     */
    public AdmobNativeAd(Context context, String adChoiceUnitId, String adUnitId, long expirationDuration, float priority, String placementName, AdRequestLimiter requestLimiter, AdMediaConfig adMediaConfig) {
        super(context, expirationDuration, priority, placementName, requestLimiter, adMediaConfig);

        this.adUnitId = adUnitId;
        // Configures the loader to request app install ads and content ads.
        com.google.android.gms.ads.formats.NativeAdOptions nativeAdOptions = new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(true)
                .setRequestMultipleImages(false)
                .setImageOrientation(2)
                .build();

        adLoader = new AdLoader.Builder(context, adChoiceUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        Logger.debug("HSLog.AdmobNativeAd", "onAppInstallAdLoaded()");
                        messageHandler.removeMessages(102);
                        // A null ad after a successful request is treated as a failure with code
                        // 1, and the state goes back to BLANK so the ad can be requested again.
                        if (appInstallAd == null) {
                            state = AdState.BLANK;
                            notifyLoadFailed(1, "Unknown, Request Success, But The appInstallAd is Null!, Return!");
                            return;
                        }
                        // The ad is stored before adType is set and startLoading runs, since the
                        // getters check both adType and the matching field.
                        AdmobNativeAd.this.appInstallAd = appInstallAd;
                        adType = AdContentType.APP;
                        DisplayOptions displayOptions = adMediaConfig.getOptions();
                        startLoading(displayOptions.showIcon, displayOptions.showMedia);
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        Logger.debug("HSLog.AdmobNativeAd", "onContentAdLoaded()");
                        messageHandler.removeMessages(102);
                        if (contentAd == null) {
                            state = AdState.BLANK;
                            notifyLoadFailed(1, "Unknown, Request Success, But The contentAd is Null, Return!");
                            return;
                        }
                        AdmobNativeAd.this.contentAd = contentAd;
                        adType = AdContentType.CONTENT;
                        DisplayOptions displayOptions = adMediaConfig.getOptions();
                        startLoading(displayOptions.showIcon, displayOptions.showMedia);
                    }
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int error) {
                        Logger.debug("HSLog.AdmobNativeAd", "onAdFailedToLoad(), Admob Native Ad Request Failed! error code = " + error);
                        messageHandler.removeMessages(102);
                        state = AdState.BLANK;
                        notifyLoadFailed(mapErrorCode(error), Integer.valueOf(error).toString());
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.debug("HSLog.AdmobNativeAd", "onAdOpened()");
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.debug("HSLog.AdmobNativeAd", "onAdClosed()");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.debug("HSLog.AdmobNativeAd", "onAdLeftApplication(), The Ad Is Clicked.");
                        notifyClicked();
                    }
                })
                .withNativeAdOptions(nativeAdOptions)
                .build();
    }

    @Override
    public boolean loadAd() {
        Logger.debug("HSLog.AdmobNativeAd", "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());
        if (!requestLimiter.canFetch()) {
            return false;
        }

        state = AdState.AD_REQUESTING;
        // Message 102 is posted 60 seconds ahead, and each load callback removes it, so it is only
        // delivered if the SDK gives no answer in that time.
        messageHandler.sendEmptyMessageDelayed(102, 60000L);
        Logger.debug("HSLog.AdmobNativeAd", "loadAd(), handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000 milliSec");

        // Only debug builds add the extra id to the request
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
        if (Logger.isDebugging() && !TextUtils.isEmpty(adUnitId)) {
            builder.addTestDevice(adUnitId);
        }
        adLoader.loadAd(builder.build());

        // The request is recorded with the limiter only after adLoader.loadAd() has been called,
        // so a refused call never counts against the limit.
        requestLimiter.recordRequest();
        return true;
    }

    @Override
    public AdVendor getVendor() {
        return AdVendor.ADMOB;
    }


    @Override
    public String getBody() {
        if (adType == AdContentType.APP && appInstallAd != null) {
            return String.valueOf(appInstallAd.getBody());
        } else if (adType == AdContentType.CONTENT && contentAd != null) {
            return String.valueOf(contentAd.getBody());
        }
        return "";
    }

    @Override
    public String getTitle() {
        if (adType == AdContentType.APP && appInstallAd != null) {
            return String.valueOf(appInstallAd.getHeadline());
        } else if (adType == AdContentType.CONTENT && contentAd != null) {
            return String.valueOf(contentAd.getHeadline());
        }
        return "";
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        com.google.android.gms.ads.formats.NativeAd.Image adImage = null;
        if (adType == AdContentType.APP && appInstallAd != null) {
            adImage = appInstallAd.getIcon();
        } else if (adType == AdContentType.CONTENT && contentAd != null) {
            adImage = contentAd.getLogo();
        }
        if (adImage == null) {
            return "";
        }
        Uri imageUri = adImage.getUri();
        if (imageUri == null) {
            return "";
        }
        return imageUri.toString();
    }

    @Override
    public String getCoverImageUrl() {
        List<com.google.android.gms.ads.formats.NativeAd.Image> adImages = null;
        if (adType == AdContentType.APP && appInstallAd != null) {
            adImages = appInstallAd.getImages();
        } else if (adType == AdContentType.CONTENT && contentAd != null) {
            adImages = contentAd.getImages();
        }
        if (adImages == null || adImages.isEmpty()) {
            return "";
        }
        for (com.google.android.gms.ads.formats.NativeAd.Image image : adImages) {
            if (image == null) {
                continue;
            }
            Uri uri = image.getUri();
            if (uri == null) {
                continue;
            }
            return uri.toString();
        }
        return "";
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    @Override
    public String getCallToAction() {
        if (adType == AdContentType.APP && appInstallAd != null) {
            return String.valueOf(appInstallAd.getCallToAction());
        } else if (adType == AdContentType.CONTENT && contentAd != null) {
            return String.valueOf(contentAd.getCallToAction());
        }
        return "";
    }

    @Override
    public void registerView(Context context, NativeAdContainerView containerView) {
        if (containerView == null) {
            Logger.debug("HSLog.AdmobNativeAd", "registerView(), hsNativeAdContainerView is null, Return Null!");
            return;
        }
        Analytics.logEvent("AdNative_RegisterView", "Vendor", getVendor().name());
        // containerView must be a base.NativeAdContainerView; any other NativeAdContainerView makes
        // this cast throw ClassCastException.
        com.tormerio.nativeads.base.NativeAdContainerView admobContainerView = (com.tormerio.nativeads.base.NativeAdContainerView) containerView;

        // This runs before setNativeAd(this) further down, so it acts on whatever ad getNativeAd()
        // returns at this point.
        if (admobContainerView.getNativeAd() != null) {
            admobContainerView.getNativeAd().bindContainer(admobContainerView);
        }

        // Each text view is made clickable even when it is not a TextView, so it can receive
        // clicks while only TextViews get the text.
        View adTitleView = admobContainerView.getAdTitleView();
        if (adTitleView != null) {
            adTitleView.setClickable(true);
            if (adTitleView instanceof TextView) {
                ((TextView) adTitleView).setText(getTitle());
            }
        }

        View adSubTitleView = admobContainerView.getAdSubTitleView();
        if (adSubTitleView != null) {
            adSubTitleView.setClickable(true);
            if (adSubTitleView instanceof TextView) {
                ((TextView) adSubTitleView).setText(getSubTitle());
            }
        }

        View adBodyView = admobContainerView.getAdBodyView();
        if (adBodyView != null) {
            adBodyView.setClickable(true);
            if (adBodyView instanceof TextView) {
                ((TextView) adBodyView).setText(getBody());
            }
        }

        View adActionView = admobContainerView.getAdActionView();
        if (adActionView != null) {
            adActionView.setClickable(true);
            // Button is tested before TextView; since Button extends TextView, both branches set
            // the same text.
            if (adActionView instanceof Button) {
                ((Button) adActionView).setText(getCallToAction());
            } else if (adActionView instanceof TextView) {
                ((TextView) adActionView).setText(getCallToAction());
            }
        }

        ViewGroup adChoiceView = admobContainerView.getAdChoiceView();
        if (adChoiceView != null) {
            // The ad choice group is cleared with clearGroup rather than filled here.
            clearGroup(context, adChoiceView);
        }

        ImageView adIconView = admobContainerView.getAdIconView();
        if (adIconView != null) {
            adIconView.setClickable(true);
            showIcon(adIconView);
        }

        HSNativeAdPrimaryView adPrimaryView = admobContainerView.getAdPrimaryView();
        if (adPrimaryView != null) {
            adPrimaryView.setClickable(true);
            showMedia(context, adPrimaryView);
        }

        // The container is handed this ad before the vendor group is filled and before the
        // clickable list is built.
        admobContainerView.setNativeAd(this);

        // Only the SDK ad matching adType is passed on; with adType UNKNOWN neither group is
        // filled.
        if (adType == AdContentType.APP) {
            admobContainerView.fillAppInstalledGroup(appInstallAd, context);
        } else if (adType == AdContentType.CONTENT) {
            admobContainerView.fillContentGroup(contentAd, context);
        }

        View baseAdContainerView = admobContainerView.getContainerView();
        if (baseAdContainerView != null) {
            // The outer container is made unclickable, and only its direct children are collected
            // as clickable views.
            admobContainerView.getContainerView().setClickable(false);
            if (baseAdContainerView instanceof ViewGroup) {
                List<View> clickableViewList = new ArrayList<>();

                ViewGroup adContainerGroup = (ViewGroup) baseAdContainerView;
                for (int i = 0; i < adContainerGroup.getChildCount(); ++i) {
                    View childView = adContainerGroup.getChildAt(i);
                    // The ad choice group is left out of the clickable list only when it is a
                    // direct child of the container; deeper descendants are not walked.
                    if (childView == adChoiceView) {
                        continue;
                    }
                    clickableViewList.add(childView);
                }
                setupAdViewWithList(baseAdContainerView, clickableViewList);
            } else {
                setupAdView(baseAdContainerView);
            }
        }

        // The report call is wrapped for NoClassDefFoundError so that a missing report library
        // class does not break view registration.
        try {
            super.reportAdEvent(HSAdCaffeReportManager.AdEvent.SHOW);
        } catch (NoClassDefFoundError e) {
            // The ad report library may be absent
        }
    }

    @Override
    protected void setupContainerView(View baseAdContainerView) {
    }

    @Override
    protected void setupAdView(View baseAdContainerView) {
    }

    @Override
    protected void setupAdViewWithList(View baseAdContainerView, List<View> clickableViewList) {
    }

    // Maps Admob error codes to the SDK's own load error codes
    private int mapErrorCode(int admobErrorCode) {
        int mappedErrorCode;
        switch (admobErrorCode) {
            case 0:
                mappedErrorCode = 6;
                break;
            case 1:
                mappedErrorCode = 7;
                break;
            case 2:
                mappedErrorCode = 2;
                break;
            case 3:
                mappedErrorCode = 3;
                break;
            default:
                mappedErrorCode = 1;
                break;
        }
        return mappedErrorCode;
    }

}
