package com.facebook.ads;

// Stand-in for Facebook Audience Network's NativeAd. A load answers no fill (AdError 1001) unless the offers
// file (standin.AdOffers) has an offer for "facebook", from which the ad is built; a click on a registered view
// opens the offer's click URL and tells the listener.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AdOffers;

public class NativeAd implements Ad {

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Context context;
    private AdListener adListener;
    private AdOffers.Offer offer;
    private List<View> registeredViews = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        this.context = context.getApplicationContext();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdOffers.Offer loaded = AdOffers.next("facebook");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (loaded == null) {
                    adListener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                } else {
                    offer = loaded;
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return offer == null ? null : offer.title;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdBody() {
        return offer == null ? null : offer.body;
    }

    public String getAdCallToAction() {
        return offer == null ? null : offer.callToAction;
    }

    public Image getAdIcon() {
        return offer == null ? null : new Image(offer.iconUrl);
    }

    public Image getAdCoverImage() {
        return offer == null ? null : new Image(offer.imageUrl);
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registeredViews = new ArrayList<>(clickableViews);
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdOffers.open(context, offer);
                    if (adListener != null) {
                        adListener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(null);
        }
        registeredViews = Collections.emptyList();
    }
}
