/*
 * Thin facade over one NativeAdPool made in either constructor: every method forwards to that
 * pool, so listeners, loading, release and ad requests all act on the same instance. PoolType
 * pairs each pool kind with an integer code.
 */
package com.tormerio.nativeads.pool.manager;

import android.util.SparseArray;

import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.pool.NativeAdPool;

import java.util.List;

public class PoolManager {
    private NativeAdPool pool;

    public enum PoolType {
        APP_POOL(0),
        SESSION_POOL(1),
        MANUAL_POOL(2),

        ;

        /**
         * Filled by the static block below; enum constants are built before it runs, so values()
         * is complete. Maps each code to its type, for example 1 to SESSION_POOL.
         */
        private static final SparseArray<PoolType> typesByCode = new SparseArray<>();

        static {
            for (PoolType type : values()) {
                typesByCode.put(type.getCode(), type);
            }
        }

        private int code;

        PoolType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public PoolManager(String cacheKey, String configKey, PoolType poolType, DisplayOptions adMediaConfig) {
        // DisplayOptions are wrapped in an AdMediaConfig, so both constructors give the pool the
        // same config type.
        AdMediaConfig config = new AdMediaConfig(adMediaConfig);
        pool = new NativeAdPool(cacheKey, configKey, poolType, config);
    }

    public PoolManager(String cacheKey, String configKey, PoolType poolType, AdMediaConfig adMediaConfig) {
        pool = new NativeAdPool(cacheKey, configKey, poolType, adMediaConfig);
    }

    public void addListener(PoolListener listener) {
        pool.addListener(listener);
    }

    public void removeListener(PoolListener listener) {
        pool.removeListener(listener);
    }

    public PoolType getPoolType() {
        // Read from the pool rather than from a field kept here.
        return pool.getStrategy();
    }

    public void load() {
        // load and release map to the pool's manual start and stop calls.
        pool.startManualPool();
    }

    public void release() {
        pool.stopManualPool();
    }

    /**
     * @param num how many ads you want
     */
    public List<BaseNativeAd> getAds(int num) {
        // Forwarded as is; NativeAdPool decides how many ads actually come back for num.
        return pool.getAds(num);
    }
}
