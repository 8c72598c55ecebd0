package com.startapp.android.publish;

// Stand-in for StartApp's StartAppSDK: initialisation has nothing to set up.

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String developerId, String appId, boolean returnAdsEnabled) {
    }
}
