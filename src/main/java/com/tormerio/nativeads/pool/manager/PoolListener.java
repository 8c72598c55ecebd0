package com.tormerio.nativeads.pool.manager;

import com.tormerio.nativeads.base.api.BaseNativeAd;

/**
 * Pool callbacks: the ad count after a change, and each ad as it expires.
 */
public interface PoolListener {
    void onAdCountChanged(int newCount);
    void onAdExpired(BaseNativeAd ad);
}
