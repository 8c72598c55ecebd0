/*
 * Chooses and drives one of two app walls by a config value read once when the singleton is built:
 * the MobVista SDK wall or an in-app wall shown by AffiliateAdsActivity. preloadAds sets up
 * whichever backend is configured, clearCache asks the SDK to preload the wall unit, and showWall
 * opens the matching wall. MobVista app id, API key and unit id all come from the libAffiliateAds
 * config section, with an empty string when a key is absent.
 */
package com.tormerio.affiliateads.appwall;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.affiliateads.AdAnalytics;
import com.tormerio.affiliateads.AdFactory;
import com.tormerio.affiliateads.AffiliateAdsActivity;
import com.tormerio.affiliateads.StartButton;
import com.tormerio.affiliateads.UI.HSStyleButtonMgr;
import com.tormerio.affiliateads.image.ImageCache;
import com.tormerio.affiliateads.view.HeaderAdsView;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.c.session.SessionManager;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;

import java.util.HashMap;
import java.util.Map;

public class AppWallManager extends AdFactory {
    /**
     * Created eagerly at class load, so the config lookup in the constructor runs at that point.
     */
    private static AppWallManager instance = new AppWallManager();

    public static AppWallManager getInstance() {
        return instance;
    }

    private String wallType;

    private AppWallManager() {
        // Defaults to "mobvista" when the config has no appWallType; any value other than
        // "mobvista" or "ihs" makes preloadAds only initialize the button manager and makes
        // showWall only log.
        wallType = HSConfig.getString("mobvista", "libAffiliateAds", "appWallType");
    }

    @Override
    public void preloadAds(String appid) {
        HSStyleButtonMgr.initialize();

        if (wallType.equals("mobvista")) {
            initMobVista(appid);
        } else if (wallType.equals("ihs")) {
            initImageCache();
        }
    }

    private void initImageCache() {
        HeaderAdsView.loadPools();
        SessionManager.getInstance().refresh();

        //imageMemSize设置为进程最大可分配内存的25%
        long maxAppMem =  Runtime.getRuntime().maxMemory()/1024;//单位:K
        // Example: a 256 MB heap gives maxAppMem 262144 K and an image cache of 65536 K.
        int imageMemSize = Math.round(25*maxAppMem/100);
        Logger.debug("imageMemSize:" + imageMemSize + "K");
        ImageCache.setCacheSize(imageMemSize);
    }

    private void initMobVista(String appId) {
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, String> map = sdk.getMVConfigurationMap(getAppId(), getApiKey());
        // A non-empty caller-supplied id overrides the applicationID entry built from the
        // configured AppID; an empty or null one keeps the configured value.
        if (!TextUtils.isEmpty(appId))
            map.put("applicationID", appId);

        sdk.init(map, AppContext.getContext());
    }

    @Override
    public void clearCache() {
        // Only the MobVista wall has anything to preload here; for "ihs" or any other type this
        // does nothing.
        if (wallType.equals("mobvista")) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("layout_type", 3);
            map.put("unit_id", getUnitId());

            MobVistaSDKFactory.getMobVistaSDK().preload(map);
        }
    }

    @Override
    public StartButton create(Context context, String unitID, String type) {
        return StartButton.create(context, unitID, type);
    }

    public String getWallType() {
        return wallType;
    }

    public void showWall(Context context) {
        switch (AppWallManager.getInstance().getWallType()) {
            case "mobvista":
                startMobVistaWall(context);
                break;
            case "ihs":
                startIhsWall(context);
                break;
            default:
                if (Logger.isDebugging())
                    Logger.debug("Unknown app wall type " + AppWallManager.getInstance().getWallType());
        }
    }

    private void startMobVistaWall(Context context) {
        try {
            Map<String, Object> properties = MvWallHandler.getWallProperties(getUnitId());
            MvWallHandler handler = new MvWallHandler(properties, context);
            handler.startWall();
        } catch (Exception e) {
            if (Logger.isDebugging())
                e.printStackTrace();
        }
    }

    private void startIhsWall(Context context) {
        Intent intent = new Intent(context, AffiliateAdsActivity.class);
        context.startActivity(intent);
        // Logged after startActivity returns, so the entry event is recorded only if launching the
        // activity did not throw.
        AdAnalytics.logAppWallEnter();
    }

    private String getAppId() {
        return getMobVistaParam("AppID");
    }

    private String getApiKey() {
        return getMobVistaParam("APIKey");
    }

    private String getUnitId() {
        return getMobVistaParam("UnitID");
    }

    private String getMobVistaParam(String name) {
        return HSConfig.getString("", "libAffiliateAds", "MobVista", name);
    }
}
