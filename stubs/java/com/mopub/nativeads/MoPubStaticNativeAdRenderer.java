package com.mopub.nativeads;

// Stand-in for MoPub's MoPubStaticNativeAdRenderer: holds the view binder it renders with.
public class MoPubStaticNativeAdRenderer {
    final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
