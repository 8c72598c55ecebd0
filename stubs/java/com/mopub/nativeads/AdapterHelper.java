package com.mopub.nativeads;

// Stand-in for MoPub's AdapterHelper: builds the ad's view in code (a frame holding the privacy icon under the
// binder's id); a click on it opens the offer's click URL.

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import standin.AdOffers;

public class AdapterHelper {
    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        FrameLayout adView = new FrameLayout(context);
        ImageView privacyIcon = new ImageView(context);
        privacyIcon.setId(viewBinder.privacyInformationIconImageId);
        adView.addView(privacyIcon);
        final AdOffers.Offer offer = nativeAd != null && nativeAd.getBaseNativeAd() instanceof StaticNativeAd
                ? ((StaticNativeAd) nativeAd.getBaseNativeAd()).offer : null;
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdOffers.open(context, offer);
            }
        });
        return adView;
    }
}
