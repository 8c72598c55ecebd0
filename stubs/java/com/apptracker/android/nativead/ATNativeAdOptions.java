package com.apptracker.android.nativead;

// Stand-in for Leadbolt AppTracker's ATNativeAdOptions: the media size asked for, only kept.
public class ATNativeAdOptions {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
