package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeAppInstallAdView: the asset setters the native-ad library calls.

import android.content.Context;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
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

    public void setIconView(View view) {
        setAssetView(view);
    }

    public void setImageView(View view) {
        setAssetView(view);
    }
}
