package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeAdView: the frame of the app-install and content ad views; a click on
// any asset view given to it goes to its ad.

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setHeadlineView(View view) {
        setAssetView(view);
    }

    public void setBodyView(View view) {
        setAssetView(view);
    }

    public void setCallToActionView(View view) {
        setAssetView(view);
    }

    public void setImageView(View view) {
        setAssetView(view);
    }

    void setAssetView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd != null) {
                    nativeAd.click(getContext());
                }
            }
        });
    }
}
