package com.apptracker.android.nativead;

// Stand-in for Leadbolt AppTracker's ATNativeAd: one ad, from an offer of the offers file; a click opens the
// offer's click URL.

import android.content.Context;

import standin.AdOffers;

public class ATNativeAd {
    private final AdOffers.Offer offer;

    public ATNativeAd(AdOffers.Offer offer) {
        this.offer = offer;
    }

    public String getTitle() {
        return offer.title;
    }

    public String getDescription() {
        return offer.body;
    }

    public String getIconUrl() {
        return offer.iconUrl;
    }

    public String getMediaUrl() {
        return offer.imageUrl;
    }

    public String getCallToAction() {
        return offer.callToAction;
    }

    public void doImpression() {
    }

    public void doClick(Context context) {
        AdOffers.open(context, offer);
    }
}
