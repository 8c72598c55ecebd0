package com.tormerio.nativeads.pool.manager;

import com.tormerio.nativeads.base.api.BaseNativeAd2;

/**
 * Pool callbacks: the ad count after a change, and each ad as it loads.
 */
public interface PoolListener {
    void onAdCountChanged(int newCount);
    void onAdLoaded(BaseNativeAd2 ad);
}
