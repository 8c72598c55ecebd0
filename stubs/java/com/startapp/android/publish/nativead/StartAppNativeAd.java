package com.startapp.android.publish.nativead;

// Stand-in for StartApp's StartAppNativeAd. A load answers no fill (onFailedToReceiveAd) unless the offers file
// (standin.AdOffers) has offers for "startapp", from which the asked number of ads is built.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

import standin.AdOffers;

public class StartAppNativeAd extends Ad {
    private ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        final ArrayList<NativeAdDetails> loaded = new ArrayList<>();
        for (int i = 0; i < preferences.adsNumber; i++) {
            AdOffers.Offer offer = AdOffers.next("startapp");
            if (offer == null) {
                break;
            }
            loaded.add(new NativeAdDetails(offer));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAds = loaded;
                if (loaded.isEmpty()) {
                    errorMessage = "No fill";
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                } else {
                    errorMessage = null;
                    listener.onReceiveAd(StartAppNativeAd.this);
                }
            }
        });
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
