package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeAppInstallAd: its icon from an offer (the other getters are in NativeAd).

import com.google.android.gms.ads.AdListener;

import standin.AdOffers;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(AdOffers.Offer offer, AdListener adListener) {
        super(offer, adListener);
    }

    public NativeAd.Image getIcon() {
        return image(offer.iconUrl);
    }
}
