package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeContentAdView: its logo view (the other asset setters are in NativeAdView).

import android.content.Context;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        setAssetView(view);
    }
}
