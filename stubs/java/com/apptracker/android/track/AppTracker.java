package com.apptracker.android.track;

// Stand-in for Leadbolt AppTracker's static API. A native load answers the listener set when it was asked with
// no fill (code 3) unless the offers file (standin.AdOffers) has an offer for "leadbolt".

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;

import java.util.ArrayList;

import standin.AdOffers;

public class AppTracker {
    private static ATNativeListener nativeListener;

    public static void setNativeListener(ATNativeListener listener) {
        nativeListener = listener;
    }

    public static void startSession(Context context, String appId) {
    }

    public static void loadNativeAds(ATNativeAdOptions options) {
        final ATNativeListener listener = nativeListener;
        final AdOffers.Offer offer = AdOffers.next("leadbolt");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (offer == null) {
                    listener.onNativeAdFailed(3);
                } else {
                    ArrayList<ATNativeAd> ads = new ArrayList<>();
                    ads.add(new ATNativeAd(offer));
                    listener.onNativeAdLoaded(ads);
                }
            }
        });
    }
}
