package com.mopub.nativeads;

// Stand-in for MoPub's MoPubNative loader. A request answers no fill (NETWORK_NO_FILL) unless the offers file
// (standin.AdOffers) has an offer for "mopub", from which a StaticNativeAd is built.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.AdOffers;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest(RequestParameters requestParameters) {
        final AdOffers.Offer offer = AdOffers.next("mopub");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (offer == null) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                } else {
                    listener.onNativeLoad(new NativeAd(new StaticNativeAd(offer)));
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
