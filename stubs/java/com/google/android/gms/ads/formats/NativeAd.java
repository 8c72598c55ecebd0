package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' formats.NativeAd: the common base of the app-install and content ads, built
// from an offer of the offers file; a click opens the offer's click URL and tells the loader's AdListener.

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

import standin.AdOffers;

public abstract class NativeAd {

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    final AdOffers.Offer offer;
    private final AdListener adListener;

    NativeAd(AdOffers.Offer offer, AdListener adListener) {
        this.offer = offer;
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return offer.title;
    }

    public List<Image> getImages() {
        return images();
    }

    public CharSequence getBody() {
        return offer.body;
    }

    public CharSequence getCallToAction() {
        return offer.callToAction;
    }

    Image image(String url) {
        return TextUtils.isEmpty(url) ? null : new Image(Uri.parse(url));
    }

    List<Image> images() {
        List<Image> images = new ArrayList<>();
        if (!TextUtils.isEmpty(offer.imageUrl)) {
            images.add(image(offer.imageUrl));
        }
        return images;
    }

    void click(Context context) {
        AdOffers.open(context, offer);
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }
}
