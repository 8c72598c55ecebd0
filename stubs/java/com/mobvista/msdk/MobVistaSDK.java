package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Mobvista SDK's entry object (app wall). It keeps the configuration it is given; there is no
// Mobvista service here, so nothing is preloaded and the wall has no offers ("no fill").
public class MobVistaSDK {

    private Map<String, String> configuration;

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("applicationID", appId);
        map.put("appKey", apiKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        this.configuration = configuration;
    }

    public void preload(Map<String, Object> properties) {
        // No fill: nothing to preload.
    }
}
