/*
 * Fetches Pubnative native promotions with query parameters built from config and device data. It
 * then hands the response's ads array to fromJsonArray. An app token and a bundle id must both be
 * configured before any request is sent. Otherwise, or when the request fails, it returns null.
 */
package com.tormerio.affiliateads.S2CAds.Pubnative;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdProcessor;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.Logger;
import com.tormerio.c.session.SessionManager;

import java.util.List;

import org.json.JSONObject;

public class PubnativeS2CAdProcessor extends S2CAdProcessor {
    public PubnativeS2CAdProcessor(String configName) {
        super(configName);
    }

    @Override
    public List<S2CAd> getAdsFromServer(int requiredCount) {
        // Both required values default to "" when not configured, so a missing key fails these
        // checks.
        if (TextUtils.isEmpty(getAppToken())){
            if (Logger.isDebugging()){
                Logger.debug("Pubnative need config app_token");
            }
            return null;
        }
        if (TextUtils.isEmpty(getBundleId())){
            if (Logger.isDebugging()){
                Logger.debug("Pubnative need config bundle_id");
            }
            return null;
        }
        // The URL is read from s2cAdsItem/<configName>/url, with the Pubnative promotions endpoint
        // as the fallback.
        HSHttpConnection httpConnection = getHttpConnection(HSConfig.getString("https://api.pubnative.net/api/partner/v2/promotions/native", "s2cAdsItem", configName, "url"));
        httpConnection.addParam("app_token", getAppToken());
        httpConnection.addParam("bundle_id", getBundleId());
        httpConnection.addParam("os", "android");
        httpConnection.addParam("os_version", Build.VERSION.RELEASE);
        httpConnection.addParam("device_model", Build.MODEL);
        httpConnection.addParam("android_advertiser_id", getAdvertisingId());
        // A zero or negative count falls back to 20. For example, 3 sends "3" and -1 sends "20".
        httpConnection.addParam("ad_count", String.valueOf(requiredCount > 0 ? requiredCount : 20));
        // The locale parameter carries the session's country code, not a language tag.
        httpConnection.addParam("locale", SessionManager.getInstance().getCountryCode());
        httpConnection.addParam("icon_size", "200x200");
        httpConnection.startSync();
        if (httpConnection.isSuccessful()) {
            JSONObject jsonObject = httpConnection.getResponseJson();
            // optJSONArray yields null when "ads" is missing or is not an array.
            return fromJsonArray(jsonObject.optJSONArray("ads"));
        }
        return null;
    }

    private String getAppToken() {
        // Reads s2cAdsItem/<configName>/app_token, with "" as the default.
        return HSConfig.getString("", new String[]{"s2cAdsItem", configName, "app_token"});
    }

    private String getBundleId() {
        return HSConfig.getString("", new String[]{"s2cAdsItem", configName, "bundle_id"});
    }
}
