package net.pubnative.library.request.model;

// Stand-in for Pubnative's PubnativeAdModel: one ad, from an offer of the offers file. Tracking a view confirms
// the impression and turns a click on it into opening the offer's click URL.

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import standin.AdOffers;

public class PubnativeAdModel {

    public interface Listener {
        void onAdImpressionConfirmed(PubnativeAdModel model);

        void onAdClicked(PubnativeAdModel model);
    }

    private final AdOffers.Offer offer;
    private View trackedView;

    public PubnativeAdModel(AdOffers.Offer offer) {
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

    public String getBannerUrl() {
        return offer.imageUrl;
    }

    public String getCtaText() {
        return offer.callToAction;
    }

    public void startTracking(View view, final Listener listener) {
        trackedView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdOffers.open(v.getContext(), offer);
                listener.onAdClicked(PubnativeAdModel.this);
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpressionConfirmed(PubnativeAdModel.this);
            }
        });
    }

    public void stopTracking() {
        if (trackedView != null) {
            trackedView.setOnClickListener(null);
            trackedView = null;
        }
    }
}
