/*
 * Native ad processor for the STARTAPP vendor which, unlike a single-id processor, keeps two
 * placement ids from the id1 and id2 config values. applyConfig refuses every config until
 * updateConfig has stored both.
 */
package com.tormerio.nativeads.pool.startapp;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.pool.NativeAdPool;
import com.tormerio.nativeads.pool.NativeAdProcessor;

import java.util.Map;

public class StartappPool extends NativeAdProcessor {

    private String[] adUnitIds;

    public StartappPool(Context context, NativeAdPool pool, AdMediaConfig adMediaConfig, String cacheKey) {
        super(context,pool, adMediaConfig,cacheKey);
    }

    @Override
    public void updateConfig(Map<String, ?> config) {
        super.updateConfig(config);
        // Index 0 holds id1 and index 1 holds id2; applyConfig compares them by these positions.
        adUnitIds = new String[]{
                ConfigUtils.getString(config, "", "id1"),
                ConfigUtils.getString(config, "", "id2"),
        };
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.STARTAPP;
    }

    @Override
    public String[] getPlacementIds() {
        // Returns the stored two-element array itself.
        return adUnitIds;
    }

    @Override
    public boolean applyConfig(Map<String, ?> config) {
        // Before updateConfig has run there are no ids to compare, so any config is refused.
        if (adUnitIds == null) {
            return false;
        }

        String type = ConfigUtils.getString(config, "", "adType");
        if (BaseNativeAd.AdVendor.fromName(type) != BaseNativeAd.AdVendor.STARTAPP) {
            return false;
        }
        String id1 = ConfigUtils.getString(config, "", "id1");
        String id2 = ConfigUtils.getString(config, "", "id2");

        // Both ids must match: a config with the same id1 and a changed id2 still returns false,
        // and TextUtils.equals accepts null on either side.
        if (!TextUtils.equals(adUnitIds[0], id1) || !TextUtils.equals(adUnitIds[1], id2)) {
            return false;
        }

        // True only for a STARTAPP config whose id1 and id2 both equal those from the last
        // updateConfig.
        return true;
    }
}
