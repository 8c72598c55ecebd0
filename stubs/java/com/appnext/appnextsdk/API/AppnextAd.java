package com.appnext.appnextsdk.API;

// Stand-in for Appnext's AppnextAd: one ad, from an offer of the offers file.

import standin.AdOffers;

public class AppnextAd {
    final AdOffers.Offer offer;

    AppnextAd(AdOffers.Offer offer) {
        this.offer = offer;
    }

    public String getAdTitle() {
        return offer.title;
    }

    public String getAdDescription() {
        return offer.body;
    }

    public String getImageURL() {
        return offer.iconUrl;
    }

    public String getImageURLWide() {
        return offer.imageUrl;
    }
}
