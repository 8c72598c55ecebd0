package com.google.android.gms.ads.formats;

// Stand-in for Google Mobile Ads' NativeAppInstallAdView: its icon view (the other asset setters are in NativeAdView).

import android.content.Context;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        setAssetView(view);
    }
}
