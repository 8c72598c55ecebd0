/*
 * Abstract factory for start buttons, ad preloading by format and cache clearing; getInstance
 * always returns the app wall manager.
 */
package com.tormerio.affiliateads;

import android.content.Context;

import com.tormerio.affiliateads.appwall.AppWallManager;

public abstract class AdFactory {
    public static AdFactory getInstance() {
        return AppWallManager.getInstance();
    }

    public abstract StartButton create(Context context, String adsFormat, String styleName);
    public abstract void preloadAds(String adsFormat);
    public abstract void clearCache();

}
