/*
 * Manages one vendor's list of native ads for a NativeAdPool: it loads ads up to a configured cap,
 * follows their loading and expiry through one shared listener, and sends request, result,
 * duplicate and expiry events to Analytics. updateConfig sets the cap, cpm and network type from a
 * config map, and fetchAds then creates and loads ads through NativeAdFactory with the subclass's
 * vendor and placement ids. Load results arrive on nativeAdListener, which keeps or drops ads,
 * checks duplicates with the pool and asks the pool for refreshes. start re-attaches the listener
 * and purges expiring ads, stop detaches it, and the pool reads ready, pending and valid ads from
 * the same list.
 */
package com.tormerio.nativeads.pool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.LocaleManager;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.NativeAdFactory;
import com.tormerio.nativeads.base.api.NativeAdListener;
import com.tormerio.nativeads.base.api.AdMediaConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NativeAdProcessor {

    private static final String TAG = "HSLog.NativeAdProcessor";

    protected NativeAdPool adPool;
    protected Context context;
    protected Handler handler;
    /**
     * Copy-on-write list, so the for-each loops here iterate a snapshot and do not fail when
     * listener callbacks remove entries at the same time.
     */
    protected List<BaseNativeAd> nativeAds;
    /**
     * Upper bound on nativeAds size for fetching; it stays 0 until updateConfig runs, so fetchAds
     * requests nothing before then.
     */
    protected int maxAdCount;
    protected AdMediaConfig vendorOption;
    protected float cpm;
    protected String poolName;
    protected NativeAdPool.NetworkType networkType;

    private ConnectivityManager connectivityManager;

    public NativeAdProcessor(Context context, NativeAdPool nativeAdPool, AdMediaConfig vendorOption, String poolName) {
        // The no-argument Handler binds to the Looper of the thread running this constructor; it
        // is passed along with the listener to each ad, and its own handleMessage does nothing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };
        Logger.debug(TAG, "NativeAdProcessor(), poolName = " + poolName + " | context = " + context + " | nativePool = " + nativeAdPool + " | vendorOption = " + vendorOption);
        this.context = context;
        this.adPool = nativeAdPool;
        this.vendorOption = vendorOption;
        this.poolName = poolName;
        nativeAds = new CopyOnWriteArrayList<BaseNativeAd>();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 更新配置
     */
    public void updateConfig(Map<String, ?> adSourceItem) {
        Logger.debug(TAG, "updateConfig()");

        // Defaults are set before the null check, so a null map, or a map missing later keys,
        // leaves count 2, cpm 1.0 and network type ALL.
        maxAdCount = 2;
        cpm = 1.0f;
        networkType = NativeAdPool.NetworkType.ALL;

        if (adSourceItem == null) {
            Logger.debug(TAG, "updateConfig(), adSourceItem == null, Return!");
            return;
        }

        maxAdCount = ConfigUtils.getInteger(adSourceItem, 2, "count");
        networkType = NativeAdPool.NetworkType.fromCode(ConfigUtils.getInteger(adSourceItem, NativeAdPool.NetworkType.ALL.getCode(), "networkType"));

        Map<String, ?> cpmInfoMap = ConfigUtils.getMap(adSourceItem, "cpmInfo");
        if (cpmInfoMap == null) {
            Logger.debug(TAG, "updateConfig(), cpmInfoMap == null, Return!");
            return;
        }

        // The region entry for cpm is tried as the exact country code, then upper case, then lower
        // case, then "Others", then "others"; for code "us" with only a "US" key, the second
        // lookup matches.
        String countryCode = LocaleManager.getInstance().getCountryCode();
        Logger.debug(TAG, "updateConfig(), countryCode = " + countryCode);

        Map<String, ?> map = ConfigUtils.getMap(cpmInfoMap, countryCode);
        if (map == null) {
            map = ConfigUtils.getMap(cpmInfoMap, countryCode.toUpperCase(Locale.ROOT));
        }
        if (map == null) {
            map = ConfigUtils.getMap(cpmInfoMap, countryCode.toLowerCase(Locale.ROOT));
        }
        if (map == null) {
            map = ConfigUtils.getMap(cpmInfoMap, "Others");
        }
        if (map == null) {
            map = ConfigUtils.getMap(cpmInfoMap, "others");
        }

        // With no region entry, the earlier count and networkType values stay and cpm remains the
        // 1.0 default.
        if (map == null) {
            Logger.debug(TAG, "updateConfig(), matchedRegion == null, Return!");
            return;
        }

        cpm = ConfigUtils.getFloat(map, 1.0f, "cpm");
        Logger.debug(TAG, "updateConfig(), cpm = " + cpm);
    }

    /**
     * 使用该方法返回的vendor新建nativeAd
     */
    public abstract BaseNativeAd.AdVendor getVendor();

    /**
     * 通过该方法返回的placementIds创建nativeAd
     */
    protected abstract String[] getPlacementIds();

    /**
     * Ads still fresh get the shared listener back; ads that are expired or about to expire are
     * released, detached, reported once each and removed in one batch after the loop.
     */
    public void start() {
        Logger.debug(TAG, "start()");
        List<BaseNativeAd> deleteList = new ArrayList<BaseNativeAd>();

        for (BaseNativeAd nativeAd: nativeAds) {
            if (!nativeAd.isExpired() && !nativeAd.isExpiring()) {
                nativeAd.addListenerWithHandler(this.nativeAdListener, handler);
            } else {
                // The cast assumes every ad in nativeAds is an AbstractNativeAd; any other type
                // throws ClassCastException here.
                AbstractNativeAd nativeAdInternal = (AbstractNativeAd) nativeAd;
                nativeAdInternal.release();
                nativeAdInternal.addListener((NativeAdListener) null);
                reportExpire();
                deleteList.add(nativeAd);
            }
        }
        nativeAds.removeAll(deleteList);
    }

    /**
     * Detaches the listener from every ad but keeps them in the list, so later load or expiry
     * callbacks from them do not reach this processor until start runs.
     */
    public void stop() {
        Logger.debug(TAG, "stop()");
        for (BaseNativeAd nativeAd: nativeAds) {
            nativeAd.addListener(null);
        }
    }

    /**
     * Each iteration is one attempt, successful or not, and the loop also ends once the list
     * reaches maxAdCount; with count 3, maxAdCount 2 and an empty list, two successes fill it and
     * 2 is returned. Returns only the number of ads added.
     */
    public int fetchAds(int count) {
        Logger.debug(TAG, "fetchAds(), vendor = " + getVendor() + ", pool name = " + poolName + ", count = " + count + ", current size = " + nativeAds.size() + ", max ad count = " + maxAdCount);
        int successCount = 0;
        for (int i = 0; i < count && nativeAds.size() < maxAdCount; ++i) {
            if (!fetchAd()) {
                Logger.debug(TAG, "fetchAds(), fetchAd() return false, so just continue");
                continue;
            }
            successCount++;
        }
        return successCount;
    }

    private boolean fetchAd() {
        Logger.debug(TAG, "fetchAd()");
        BaseNativeAd requestNativeAd = doFetchingAd();
        if (requestNativeAd == null) {
            Logger.debug(TAG, "fetchAd(), nativeAd is null, Return false!");
            return false;
        }
        // The ad is listed and its listener attached only after loadAd accepted the request;
        // results come later through nativeAdListener.
        addNativeAd(requestNativeAd);
        Logger.debug(TAG, "fetchAd(), vendor = " + getVendor() + ", cpm = " + getCpm());
        reportRequestVendor();
        return true;
    }

    /**
     * Returns null at the first failed gate: list full, no placement ids, any empty id, no
     * connected network, factory exception or null result, or loadAd returning false.
     */
    private BaseNativeAd doFetchingAd() {
        Logger.debug(TAG, "doFetchingAd()");

        BaseNativeAd nativeAd = null;
        if (nativeAds.size() >= maxAdCount) {
            Logger.debug(TAG, "doFetchingAd(), nativeAds.size() >= maxAdCount, Don't need to request new Ad, Return!");
            return null;
        }

        String[] placementIds = getPlacementIds();
        if (placementIds == null) {
            Logger.debug(TAG, "doFetchingAd(), ids is null, Return!");
            return null;
        }

        // A single empty id among several rejects the whole request rather than being skipped.
        for (String id : placementIds) {
            if (TextUtils.isEmpty(id)) {
                Logger.debug(TAG, "doFetchingAd(), id is empty, Return!");
                return null;
            }
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Logger.debug(TAG, "doFetchingAd(), networkInfo is null or networkInfo isn't connected, Return!");
            return null;
        }

        try {
            nativeAd = NativeAdFactory.getInstance().createNativeAd(context, getVendor(), cpm, "NativeAdProcessor", vendorOption, placementIds);
        } catch (NativeAdFactory.AdLoadException e) {
            e.printStackTrace();
            Logger.debug(TAG, "doFetchingAd(), create nativeAd Failed, The reason is " + e.toString() + ", Return!");
            return null;
        }

        if (nativeAd == null) {
            Logger.debug(TAG, "doFetchingAd(), nativeAd == null, Return!");
            return null;
        }

        if (!nativeAd.loadAd()) {
            Logger.debug(TAG, "doFetchingAd(), nativeAd.loadAd() == false, Return!");
            return null;
        }

        Logger.debug(TAG, "doFetchingAd(), Fetch Success! The nativeAd = " + nativeAd);
        return nativeAd;
    }

    /**
     * Removing an ad here also makes later load-success callbacks for it ignored, since
     * onNativeAdLoadSucceed checks list membership.
     */
    public boolean removeAd(BaseNativeAd nativeAd) {
        return nativeAds.remove(nativeAd);
    }

    public boolean removeAds(List<BaseNativeAd> deleteList) {
        return nativeAds.removeAll(deleteList);
    }

    /**
     * Counts ads whose state is ready to show; countPendingAds counts active states instead, and
     * getValidAds keeps living states.
     */
    public int countReadyAds() {
        int count = 0;
        for (BaseNativeAd nativeAd: nativeAds) {
            if (nativeAd.getState().isReadyToShow()) {
                count ++;
            }
        }
        return count;
    }

    public int countPendingAds() {
        int count = 0;
        for (BaseNativeAd nativeAd: nativeAds) {
            if (nativeAd.getState().isActive()) {
                count ++;
            }
        }
        return count;
    }

    public int getMaxAdCount() {
        return maxAdCount;
    }

    public abstract boolean applyConfig(Map<String, ?> adSourceItem);

    public float getCpm() {
        return cpm;
    }

    public NativeAdPool.NetworkType getNetworkType() {
        return networkType;
    }

    public List<BaseNativeAd> getValidAds() {
        List<BaseNativeAd> validAds = new ArrayList<BaseNativeAd>();
        for (BaseNativeAd ad:nativeAds) {
            if (!ad.getState().isLiving()) {
                continue;
            }
            validAds.add(ad);
        }
        return validAds;
    }

    /**
     * The size check comes after the add, so a limit of 0 or less still returns up to one ready
     * ad; the result is a new list, so callers may change it without touching nativeAds.
     */
    public List<BaseNativeAd> getReadyAds(int limit) {
        List<BaseNativeAd> adList = new ArrayList<BaseNativeAd>();
        for (BaseNativeAd ad:nativeAds) {
            if (!ad.getState().isReadyToShow()) {
                continue;
            }
            adList.add(ad);
            if (adList.size() >= limit) {
                break;
            }
        }
        return adList;
    }

    private void addNativeAd(BaseNativeAd nativeAd) {
        Logger.debug(TAG, "addNativeAd(), nativeAd = " + nativeAd);
        nativeAd.addListenerWithHandler(nativeAdListener, handler);
        nativeAds.add(nativeAd);
    }

    private void onNativeAdRequestSuccess(BaseNativeAd nativeAd) {
        Logger.debug(TAG, "onNativeAdRequestSuccess(), nativeAd = " + nativeAd);
        // The second argument is the current time minus the ad's getExpireTime, in milliseconds,
        // and becomes the Duration value in the result events.
        reportRequestResult(true, System.currentTimeMillis() - nativeAd.getExpireTime(), "");
        // A false result from the pool's checkDuplicateAd marks the new ad as a duplicate.
        boolean duplicate = !adPool.checkDuplicateAd(nativeAd);
        if (duplicate) {
            // When saveDuplicate is true the duplicate ad stays in the list. Otherwise the new
            // ad is dropped and this processor is asked for a replacement. The duplicate event is
            // logged in both cases.
            boolean saveDuplicate = HSConfig.getBoolean(false, "nativeAdsPool", adPool.getConfigKeyName(), "saveDuplicate");
            if (saveDuplicate) {
                if (Logger.isDebugging()) {
                    Logger.debug("save duplicate ad vendor = " + nativeAd.getVendor());
                }
            } else {
                // new one is cheaper.
                Logger.debug(TAG, "onNativeAdRequestSuccess(), duplicate native ad exist and new one is cheaper, new one's vendor = " + nativeAd.getVendor());
                NativeAdProcessor.this.adPool.scheduleRefresh(NativeAdProcessor.this);
                nativeAds.remove(nativeAd);
            }
            reportDuplicateAd();
        } else {
            // Only a non-duplicate success tells the pool its available ad count changed.
            NativeAdProcessor.this.adPool.notifyAvailableCount(NativeAdProcessor.this.adPool.getAvailableAdCount());
        }
    }

    private void onNativeAdRequestFailed(BaseNativeAd nativeAd, String reason) {
        Logger.debug(TAG, "onNativeAdRequestFailed(), vendor = " + (nativeAd == null ? null : nativeAd.getVendor()) + ", reason = " + reason);
        // Removal is attempted even for a null ad, which leaves the list unchanged; the result
        // event needs the ad and is sent only when it is non-null.
        nativeAds.remove(nativeAd);
        if (nativeAd != null) {
            reportRequestResult(false, System.currentTimeMillis() - nativeAd.getExpireTime(), reason);
        }
    }

    /**
     * Each report method logs two events: one keyed by parameter pairs and one under the
     * "libNativeAdsPool" category with the same data joined into a single underscore label.
     */
    public void reportDuplicateAd() {
        Analytics.logEvent("ADNative_Repeat", "Type", getVendor().toString(), "PoolName", poolName);
        Analytics.logEvent("libNativeAdsPool", "ADNative", "ADNative_Repeat",
                "Type_" + getVendor().toString() + "_PoolName_" + poolName, null, null, null);
    }

    private void reportRequestVendor() {
        Analytics.logEvent("ADNative_Request_Vendor", "Vendor", getVendor().toString());
        Analytics.logEvent("libNativeAdsPool", "ADNative", "ADNative_Request_Vendor",
                "Vendor_" + getVendor().toString(), null, null, null);
    }

    private void reportRequestResult(boolean success, long duration, String reason) {
        // Event ids differ per vendor and outcome, such as the vendor name followed by "_Success"
        // or "_Failure".
        String eventId = "ADNative_Request_" + getVendor() + (success ? "_Success" : "_Failure");
        String network = NetworkName.getName();
        String country = LocaleManager.getInstance().getCountryCode();
        // Milliseconds become seconds with a trailing "s"; a duration of 1500 gives "1.5s".
        String durationStr = Float.valueOf((float)duration / 1000).toString() + "s";
        if (success) {
            Analytics.logEvent(eventId, "Network", network, "Country", country, "Duration", durationStr, "PoolName", poolName);
            Analytics.logEvent("libNativeAdsPool", "ADNative", eventId,
                    "Network_" + network + "_Country_" + country + "_Duration_" + durationStr + "_PoolName_" + poolName + "_", null, null, null);
        } else {
            Analytics.logEvent(eventId, "Network", network, "Country", country, "Duration", durationStr, "FailReason", reason, "PoolName", poolName);
            Analytics.logEvent("libNativeAdsPool", "ADNative", eventId,
                    "Network_" + network + "_Country_" + country + "_Duration_" + durationStr + "_FailReason_" + reason + "_PoolName_" + poolName, null, null, null);
        }
    }

    private void reportExpire() {
        Analytics.logEvent("ADNative_Expire", "Type", getVendor().toString(), "PoolName", poolName);
        Analytics.logEvent("libNativeAdsPool", "ADNative", "ADNative_Expire",
                "Type_" + getVendor().toString() + "_PoolName_" + poolName, null, null, null);
    }

    /**
     * One listener instance is shared by every ad of this processor, so callbacks identify the ad
     * only by their argument.
     */
    private NativeAdListener nativeAdListener = new NativeAdListener() {

        @Override
        public void onNativeAdLoadSucceed(BaseNativeAd nativeAd) {
            Logger.debug(TAG, "nativeAdListener.onNativeAdLoadSucceed()");
            // Ads removed earlier, by removeAd, expiry or a failed duplicate check, are ignored
            // here so they cannot be counted as available again.
            if (!NativeAdProcessor.this.nativeAds.contains(nativeAd)) {
                Logger.debug(TAG, "nativeAdListener.onNativeAdLoadSucceed(), nativeAds is not contain nativeAd, Return!");
                return;
            }
            NativeAdProcessor.this.onNativeAdRequestSuccess(nativeAd);
        }

        @Override
        public void onNativeAdLoadFailed(BaseNativeAd nativeAd, int errorCode, String errorMessage) {
            Logger.debug(TAG, "nativeAdListener.onNativeAdLoadFailed()");
            // Error codes 2 and 3 detach the listener from all of this processor's ads before the
            // failing ad itself is removed.
            if (errorCode == 2 || errorCode == 3) {
                NativeAdProcessor.this.stop();
            }
            NativeAdProcessor.this.onNativeAdRequestFailed(nativeAd, errorMessage);
        }

        @Override
        public void onNativeAdClicked(BaseNativeAd nativeAd) {
            Logger.debug(TAG, "nativeAdListener.onNativeAdClicked()");
        }

        @Override
        public void onNativeAdWillExpire(BaseNativeAd nativeAd) {
            Logger.debug(TAG, "nativeAdListener.onNativeAdWillExpire()");
            AbstractNativeAd nativeAdInternal = (AbstractNativeAd) nativeAd;
            // A replacement is asked for only if this ad was still in its list. The
            // pool's listeners are notified either way.
            if (NativeAdProcessor.this.nativeAds.remove(nativeAd)) {
                NativeAdProcessor.this.adPool.scheduleRefresh(NativeAdProcessor.this);
            }

            // The listeners are handed the ad even when it was no longer in this processor's list.
            NativeAdProcessor.this.adPool.notifyListeners(nativeAdInternal);
        }

        @Override
        public void onNativeAdExpired(BaseNativeAd nativeAd) {
            Logger.debug(TAG, "nativeAdListener.onNativeAdExpired(), vendor = " + nativeAd.getVendor());
            // The expired ad is released and detached but not removed from nativeAds here; start
            // drops ads whose isExpired or isExpiring is true on its next run.
            AbstractNativeAd nativeAdInternal = (AbstractNativeAd) nativeAd;
            nativeAdInternal.release();
            nativeAdInternal.addListener((NativeAdListener) null);
            NativeAdProcessor.this.reportExpire();
        }
    };

}
