package com.mopub.nativeads;

// Stand-in for MoPub's NativeAd: a loaded ad around its BaseNativeAd.
public class NativeAd {
    private final BaseNativeAd baseNativeAd;

    NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }
}
