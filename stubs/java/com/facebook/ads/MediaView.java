package com.facebook.ads;

// Stand-in for Facebook Audience Network's MediaView: holds the ad it is given and draws nothing.

import android.content.Context;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {
    private NativeAd nativeAd;

    public MediaView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
