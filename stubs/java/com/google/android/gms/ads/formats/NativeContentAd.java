package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeContentAd: the getters the native-ad library reads, from an offer
// (the offer's icon serves as the logo).

import com.google.android.gms.ads.AdListener;

import java.util.List;

import standin.AdOffers;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd(AdOffers.Offer offer, AdListener adListener) {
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

    public NativeAd.Image getLogo() {
        return image(offer.iconUrl);
    }

    public CharSequence getCallToAction() {
        return offer.callToAction;
    }
}
