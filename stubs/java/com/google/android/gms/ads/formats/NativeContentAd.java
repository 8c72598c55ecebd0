package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeContentAd: its logo from an offer, whose icon serves as the logo (the
// other getters are in NativeAd).

import com.google.android.gms.ads.AdListener;

import standin.AdOffers;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd(AdOffers.Offer offer, AdListener adListener) {
        super(offer, adListener);
    }

    public NativeAd.Image getLogo() {
        return image(offer.iconUrl);
    }
}
