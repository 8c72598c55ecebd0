package com.startapp.android.publish.nativead;

// Stand-in for StartApp's NativeAdDetails: one loaded ad, from an offer of the offers file (the offer's call to
// action serves as its campaign action); a click opens the offer's click URL.

import android.content.Context;

import standin.AdOffers;

public class NativeAdDetails {
    private final AdOffers.Offer offer;

    NativeAdDetails(AdOffers.Offer offer) {
        this.offer = offer;
    }

    public String getTitle() {
        return offer.title;
    }

    public String getDescription() {
        return offer.body;
    }

    public String getImageUrl() {
        return offer.imageUrl;
    }

    public String getSecondaryImageUrl() {
        return offer.iconUrl;
    }

    public Object getCampaignAction() {
        return offer.callToAction;
    }

    public void sendImpression(Context context) {
    }

    public void sendClick(Context context) {
        AdOffers.open(context, offer);
    }
}
