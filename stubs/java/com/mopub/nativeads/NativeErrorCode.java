package com.mopub.nativeads;

// Stand-in for MoPub's NativeErrorCode: the failure a load reports.
public enum NativeErrorCode {
    NETWORK_NO_FILL
}
