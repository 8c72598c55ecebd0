/*
 * Loads ads for one configured slot from a vendor's server. getProcessor keeps one processor per
 * config name in a static map. It reads the slot's adType, maps it to a vendor, and builds that
 * vendor's processor class by reflection, rebuilding it when the configured vendor changes.
 * loadAds runs the subclass's getAdsFromServer on a background AsyncTask and reports the list, or
 * a failure when the list is null, to the listener on the main thread. Subclasses build their
 * requests with getId, getAdvertisingId and getHttpConnection, and turn responses into ads with
 * fromJsonArray.
 */
package com.tormerio.affiliateads.S2CAds;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.app.framework.AppContext;
import com.tormerio.affiliateads.AdAnalytics;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class S2CAdProcessor {

    protected static final int CONNECTION_TIME_OUT = 10000; // 10s

    /**
     * Key under s2cAdsItem in the config, from which id and adType are read.
     */
    protected String configName;
    private S2CAdVendor vendor;
    /**
     * Public (String) constructor of the vendor's ad class, used by fromJson. It stays null if the
     * class has none.
     */
    private Constructor<?> constructorAdFromJson;

    /**
     * One processor per config name, filled and replaced only by getProcessor.
     */
    private static Map<String, S2CAdProcessor> processorMap = new HashMap<>();

    public S2CAdProcessor(String configName) {
        this.configName = configName;
        // Direct construction requires adType to name a vendor with an ad class; getProcessor
        // checks this before constructing.
        vendor = getVendorType(configName);
        try {
            constructorAdFromJson = vendor.getAdType().getConstructor(String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param listener The result listener
     */
    public AsyncTask loadAds(int num, LoadAdsListener listener) {
        // Without a listener no task starts and null is returned. Otherwise the running task is
        // returned, so the caller can cancel it.
        if (listener == null) {
            if (Logger.isDebugging()) {
                Logger.error("Listener is null");
            }
            return null;
        }
        return new LoadAdTask(this, num, listener).execute();
    }

    /**
     * Retrieve ad id from config
     */
    protected String getId() {
        // Reads s2cAdsItem, then configName, then id, giving "" when absent.
        return HSConfig.getString("", new String[]{"s2cAdsItem", configName, "id"});
    }

    public static S2CAdProcessor getProcessor(String configName) {
        S2CAdProcessor processor = processorMap.get(configName);
        S2CAdVendor vendor = getVendorType(configName);
        // A missing or unknown adType has no processor.
        if (vendor == null || vendor.getProcessorType() == null) {
            return null;
        }

        // Check config vendor changes
        if (processor != null && processor.vendor != vendor) {
            if (Logger.isDebugging()) {
                Logger.debug("s2cAdsItem " + configName + " adType change from " + processor.vendor.name() + " to " + vendor.name());
            }
            processor = null;
        }

        if (processor == null) {
            try {
                // The processor class needs a public constructor taking the config name. If
                // reflection fails, null is returned and the map entry is left as it was.
                processor = (S2CAdProcessor) vendor.getProcessorType().getConstructor(String.class).newInstance(configName);
                processorMap.put(configName, processor);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return processor;
    }

    /**
     * Falls back to a fixed id when the advertising id is unavailable.
     */
    protected String getAdvertisingId() {
        String advertisingId = "";
        String fallback = "8ec21850-1e18-4322-9525-8d012961249b";

        try {
            // getAdvertisingIdInfo blocks and refuses to run on the main thread, so this belongs
            // in background code such as getAdsFromServer. Any exception leaves the id empty.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
        } catch (Exception e) {
            if (Logger.isDebugging()) {
                e.printStackTrace();
            }
        }

        // Empty covers both a failed lookup and a blank id. The result is never empty, and each
        // call logs success or failure once.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = fallback;
            AdAnalytics.logGetAdvertisingId("failure");
        } else {
            AdAnalytics.logGetAdvertisingId("success");
        }

        return advertisingId;
    }

    private static S2CAdVendor getVendorType(String configName) {
        // A missing adType reads as "unknown", which maps to UNKNOWN. Text that matches no vendor
        // gives null.
        return S2CAdVendor.get(HSConfig.getString("unknown", new String[]{"s2cAdsItem", configName, "adType"}));
    }

    protected List<S2CAd> fromJsonArray(JSONArray jsonArray) {
        List<S2CAd> s2CAdList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                // optString gives "" for null entries and the JSON text for nested objects. Empty
                // strings and ads that fail to construct are skipped, e.g. three entries with one
                // empty and one rejected give a one-item list. A null array gives an empty list.
                String json = jsonArray.optString(i);
                if (!TextUtils.isEmpty(json)) {
                    S2CAd s2CAd = fromJson(json);
                    if (s2CAd != null) {
                        s2CAdList.add(s2CAd);
                    }
                }
            }
        }
        return s2CAdList;
    }

    protected S2CAd fromJson(String json) {
        S2CAd s2CAd = null;
        try {
            // An exception thrown inside the ad's constructor arrives as InvocationTargetException
            // and yields null.
            s2CAd = (S2CAd) constructorAdFromJson.newInstance(json);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return s2CAd;
    }

    protected abstract List<S2CAd> getAdsFromServer(int num);

    protected HSHttpConnection getHttpConnection(String url, HttpRequest.HttpMethod method) {
        HSHttpConnection connection = new HSHttpConnection(url, method);
        // Only the connect timeout is set here.
        connection.setConnectTimeout(CONNECTION_TIME_OUT);
        return connection;
    }

    protected HSHttpConnection getHttpConnection(String url) {
        return getHttpConnection(url, HttpRequest.HttpMethod.GET);
    }

    public interface LoadAdsListener {
        void onLoadFinished(List<S2CAd> adList);
        void onLoadFailed(HSError hsError);
    }

    public static class LoadAdTask extends AsyncTask<Void, Void, List<S2CAd>> {
        private S2CAdProcessor processor;
        private int num;
        private LoadAdsListener listener;

        public LoadAdTask(S2CAdProcessor processor, int num, LoadAdsListener listener) {
            this.processor = processor;
            this.num = num;
            this.listener = listener;
        }

        @Override
        protected List<S2CAd> doInBackground(Void... params) {
            // Runs off the main thread. A null result is reported as a failure; an empty list
            // counts as success.
            return processor.getAdsFromServer(num);
        }

        @Override
        protected void onPostExecute(List<S2CAd> results) {
            // Runs on the main thread, and is skipped when the task was cancelled, so the listener
            // then hears nothing.
            if (results == null) {
                listener.onLoadFailed(new HSError(-1, "Load ads failed"));
            } else {
                listener.onLoadFinished(results);
            }
        }
    }
}
