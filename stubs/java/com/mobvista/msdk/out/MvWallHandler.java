package com.mobvista.msdk.out;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Mobvista SDK's app-wall handler. There is no Mobvista service here, so the wall has no
// offers ("no fill") and starting it opens nothing.
public class MvWallHandler {

    private final Map<String, Object> properties;
    private final Context context;

    public MvWallHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
        this.context = context;
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void startWall() {
        // No fill: no wall to show.
    }
}
