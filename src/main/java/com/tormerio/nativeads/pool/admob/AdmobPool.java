package com.tormerio.nativeads.pool.admob;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.pool.NativeAdPool;
import com.tormerio.nativeads.pool.NativeAdProcessor;

import java.util.Map;

public class AdmobPool extends NativeAdProcessor {

    private String[] adUnitIds;

    public AdmobPool(Context context, NativeAdPool pool, AdMediaConfig adMediaConfig, String cacheKey) {
        super(context,pool, adMediaConfig,cacheKey);
    }

    @Override
    public void updateConfig(Map<String, ?> config) {
        super.updateConfig(config);
        adUnitIds = new String[]{
                ConfigUtils.getString(config, "", "id1"),
        };
    }

    @Override
    public BaseNativeAd.AdVendor getVendor() {
        return BaseNativeAd.AdVendor.ADMOB;
    }

    @Override
    public String[] getPlacementIds() {
        return adUnitIds;
    }

    /**
     * Returns true only when the config names this vendor and carries the same id1 as the last
     * updateConfig call.
     */
    @Override
    public boolean applyConfig(Map<String, ?> config) {
        // Before updateConfig has run there is no id to compare, so every config is rejected.
        if (adUnitIds == null) {
            return false;
        }

        String type = ConfigUtils.getString(config, "", "adType");
        if (BaseNativeAd.AdVendor.fromName(type) != BaseNativeAd.AdVendor.ADMOB) {
            return false;
        }

        String id1 = ConfigUtils.getString(config, "", "id1");

        // TextUtils.equals also counts two nulls as equal. A different id means this processor
        // does not match the config.
        if (!TextUtils.equals(adUnitIds[0], id1)) {
            return false;
        }

        return true;
    }
}
