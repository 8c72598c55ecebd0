package com.mopub.nativeads;

// Stand-in for MoPub's StaticNativeAd: the ad's texts and image URLs, taken from an offer of the offers file.

import standin.AdOffers;

public class StaticNativeAd extends BaseNativeAd {
    final AdOffers.Offer offer;

    StaticNativeAd(AdOffers.Offer offer) {
        this.offer = offer;
    }

    public String getTitle() {
        return offer.title;
    }

    public String getText() {
        return offer.body;
    }

    public String getIconImageUrl() {
        return offer.iconUrl;
    }

    public String getMainImageUrl() {
        return offer.imageUrl;
    }

    public String getCallToAction() {
        return offer.callToAction;
    }
}
