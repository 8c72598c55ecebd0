package com.startapp.android.publish;

// Stand-in for StartApp's AdEventListener: the load result callbacks.
public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
