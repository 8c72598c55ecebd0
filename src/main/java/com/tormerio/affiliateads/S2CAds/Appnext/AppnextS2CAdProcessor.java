/*
 * Fetches Appnext offers by sending the site id, advertising id and a count as query parameters to
 * a configurable URL. It then hands the response's apps array to fromJsonArray. A missing id, a
 * failed request or an empty response body returns null.
 */
package com.tormerio.affiliateads.S2CAds.Appnext;

import android.text.TextUtils;

import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdProcessor;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.Logger;

import java.util.List;

import org.json.JSONObject;

public class AppnextS2CAdProcessor extends S2CAdProcessor {
    public AppnextS2CAdProcessor(String configName) {
        super(configName);
    }

    @Override
    public List<S2CAd> getAdsFromServer(int requiredCount) {
        // The id is required, so nothing is sent without it.
        if (TextUtils.isEmpty(getId())){
            if (Logger.isDebugging()){
                Logger.debug("Appnext need config id");
            }
            return null;
        }
        // The URL comes from s2cAdsItem/<configName>/url, with the Appnext offer-wall endpoint as
        // the fallback.
        HSHttpConnection httpConnection = getHttpConnection(HSConfig.getString("https://admin.appnext.com/offerWallApi.aspx", "s2cAdsItem", configName, "url"));
        httpConnection.addParam("pimg", "1");
        httpConnection.addParam("tid", "API");
        httpConnection.addParam("did", getAdvertisingId());
        httpConnection.addParam("id", getId());
        // A zero or negative request falls back to 20. For example, 5 sends "5" and 0 sends "20".
        httpConnection.addParam("cnt", String.valueOf(requiredCount > 0 ? requiredCount : 20));
        httpConnection.startSync();
        if (httpConnection.isSuccessful()) {
            JSONObject jsonObject = httpConnection.getResponseJson();
            if (jsonObject == null) {
                return null;
            }
            // optJSONArray returns null when "apps" is missing or is not an array.
            return fromJsonArray(jsonObject.optJSONArray("apps"));
        }
        return null;
    }
}
