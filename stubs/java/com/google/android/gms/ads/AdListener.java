package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdListener: the callbacks the native-ad library overrides.
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
