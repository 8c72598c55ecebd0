/*
 * Native ad processor for the LEADBOLT vendor that holds one placement id from the id1 config
 * value. It accepts a config in applyConfig only after updateConfig has stored that id.
 */
package com.tormerio.nativeads.pool.leadbolt;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.pool.NativeAdPool;
import com.tormerio.nativeads.pool.NativeAdProcessor;

import java.util.Map;

public class LeadboltPool extends NativeAdProcessor {

    private String[] adUnitIds;

    public LeadboltPool(Context context, NativeAdPool pool, AdMediaConfig adMediaConfig, String cacheKey) {
        super(context, pool, adMediaConfig, cacheKey);
    }

    @Override
    public void updateConfig(Map<String, ?> config) {
        super.updateConfig(config);
        // Each updateConfig swaps in a new one-element array that holds the current id1.
        adUnitIds = new String[]{
                ConfigUtils.getString(config, "", "id1"),
        };
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.LEADBOLT;
    }

    @Override
    public String[] getPlacementIds() {
        // Returns the stored array itself; its single entry is id1.
        return adUnitIds;
    }

    @Override
    public boolean applyConfig(Map<String, ?> config) {
        // Before updateConfig has run there is no id to compare, so any config is refused.
        if (adUnitIds == null) {
            return false;
        }

        String type = ConfigUtils.getString(config, "", "adType");
        if (BaseNativeAd.AdVendor.fromName(type) != BaseNativeAd.AdVendor.LEADBOLT) {
            return false;
        }

        String id1 = ConfigUtils.getString(config, "", "id1");

        // TextUtils.equals allows null on either side; a changed id1 rejects the config even when
        // the vendor is right.
        if (!TextUtils.equals(adUnitIds[0], id1)) {
            return false;
        }

        // True only when the vendor is LEADBOLT and id1 matches the value from the last
        // updateConfig.
        return true;
    }
}
