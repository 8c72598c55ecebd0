package com.apptracker.android.nativead;

// Stand-in for Leadbolt AppTracker's ATNativeListener: the native-ad load callbacks.

import java.util.ArrayList;

public interface ATNativeListener {
    void onNativeAdLoaded(ArrayList<ATNativeAd> nativeAds);

    void onNativeAdFailed(int errorCode);
}
