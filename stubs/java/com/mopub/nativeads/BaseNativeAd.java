package com.mopub.nativeads;

// Stand-in for MoPub's BaseNativeAd: the type a loaded NativeAd wraps.
public abstract class BaseNativeAd {
}
