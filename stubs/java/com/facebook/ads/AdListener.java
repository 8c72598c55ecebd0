package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdListener: the callbacks the native-ad library implements.
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
