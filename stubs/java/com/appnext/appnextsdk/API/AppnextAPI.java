package com.appnext.appnextsdk.API;

// Stand-in for Appnext's AppnextAPI. A load answers "No Ads" unless the offers file (standin.AdOffers) has
// offers for "appnext"; a click opens the offer's click URL.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.AdOffers;

public class AppnextAPI {

    public interface AppnextAdListener {
        void onAdsLoaded(List<AppnextAd> ads);

        void onAdsFailedToLoad(String error);

        void adImpression(AppnextAd ad);

        void adClicked(AppnextAd ad);
    }

    private final Context context;
    private AppnextAdListener listener;

    public AppnextAPI(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(AppnextAdRequest request) {
        final List<AppnextAd> ads = new ArrayList<>();
        for (int i = 0; i < request.count; i++) {
            AdOffers.Offer offer = AdOffers.next("appnext");
            if (offer == null) {
                break;
            }
            ads.add(new AppnextAd(offer));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ads.isEmpty()) {
                    listener.onAdsFailedToLoad("No Ads");
                } else {
                    listener.onAdsLoaded(ads);
                }
            }
        });
    }

    public void adImpression(AppnextAd ad) {
        if (listener != null) {
            listener.adImpression(ad);
        }
    }

    public void adClicked(AppnextAd ad) {
        AdOffers.open(context, ad.offer);
        if (listener != null) {
            listener.adClicked(ad);
        }
    }

    public void finish() {
        listener = null;
    }
}
