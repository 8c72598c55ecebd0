package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeAppInstallAd: the getters the native-ad library reads, from an offer.

import com.google.android.gms.ads.AdListener;

import java.util.List;

import standin.AdOffers;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(AdOffers.Offer offer, AdListener adListener) {
        super(offer, adListener);
    }

    public CharSequence getHeadline() {
        return offer.title;
    }

    public List<NativeAd.Image> getImages() {
        return images();
    }

    public CharSequence getBody() {
        return offer.body;
    }

    public NativeAd.Image getIcon() {
        return image(offer.iconUrl);
    }

    public CharSequence getCallToAction() {
        return offer.callToAction;
    }
}
