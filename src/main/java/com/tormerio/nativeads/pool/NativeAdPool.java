/*
 * Keeps a cache of native ads filled from several ad vendors and hands them out on request. The
 * pool section of HSConfig under "nativeAdsPool" decides which vendor processors exist, filtered
 * by country and OS version and ordered by descending CPM. Screen, connectivity, session and
 * config events flip the active flag or reload config, then post a refresh message. On the handler
 * thread, that refresh starts or stops processors and, once valid ads fall below the minimum
 * inventory, asks them to fetch until the pool is back at capacity. getAds drains ready ads in
 * processor order, and listeners hear of count changes on their own handlers.
 */
package com.tormerio.nativeads.pool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.LocaleManager;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.pool.admob.AdmobPool;
import com.tormerio.nativeads.pool.applovin.ApplovinPool;
import com.tormerio.nativeads.pool.facebook.FacebookPool;
import com.tormerio.nativeads.pool.leadbolt.LeadboltPool;
import com.tormerio.nativeads.pool.manager.PoolListener;
import com.tormerio.nativeads.pool.manager.PoolManager.PoolType;
import com.tormerio.nativeads.pool.mopub.MopubPool;
import com.tormerio.nativeads.pool.pubnative.PubnativePool;
import com.tormerio.nativeads.pool.startapp.StartappPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeAdPool {

    /**
     * Network requirement a processor can declare; codes 0, 1 and 2 map to ALL, WIFI and MOBILE.
     */
    public enum NetworkType {
        ALL(0), WIFI(1), MOBILE(2);

        private int code;
        /**
         * Lookup table from code to constant, filled once by the static block below.
         */
        private static final SparseArray<NetworkType> codeMap = new SparseArray<>();
        static {
            for (NetworkType type : NetworkType.values()) {
                codeMap.put(type.getCode(), type);
            }
        }

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code not in the table, for example 7, falls back to ALL rather than returning null.
         */
        public static NetworkType fromCode(int code) {
            NetworkType vendor = codeMap.get(code);
            return vendor == null ? ALL : vendor;
        }

        /**
         * Takes a ConnectivityManager type constant and tells whether this requirement accepts it.
         * A negative value, as getNetworkType returns when nothing is connected, gives false even
         * for ALL. WIFI accepts Wi-Fi and WiMAX; MOBILE accepts the plain mobile type and its DUN,
         * HIPRI, MMS and SUPL variants.
         */
        public boolean matchesNetworkType(int otherNetworkType) {
            boolean satisfyRequirement = false;
            if (otherNetworkType >= 0) {
                switch (this) {
                    case ALL:
                        satisfyRequirement = true;
                        break;

                    case WIFI:
                        if ((ConnectivityManager.TYPE_WIFI == otherNetworkType) ||
                                (ConnectivityManager.TYPE_WIMAX == otherNetworkType)) {
                            satisfyRequirement = true;
                        }
                        break;

                    case MOBILE:
                        if ((ConnectivityManager.TYPE_MOBILE == otherNetworkType) ||
                                (ConnectivityManager.TYPE_MOBILE_DUN == otherNetworkType) ||
                                (ConnectivityManager.TYPE_MOBILE_HIPRI == otherNetworkType) ||
                                (ConnectivityManager.TYPE_MOBILE_MMS == otherNetworkType) ||
                                (ConnectivityManager.TYPE_MOBILE_SUPL == otherNetworkType)) {
                            satisfyRequirement = true;
                        }
                        break;
                }
            }
            
            return satisfyRequirement;
        }
    }

    // Data
    private String poolName;
    /**
     * Key under "nativeAdsPool" in HSConfig; an empty key makes updateConfig drop every processor.
     */
    private String configKeyName;
    private AdMediaConfig adConfig;
    private PoolType strategy;
    /**
     * Current pool section of the config; replaced, not merged, on each successful reload.
     */
    private Map<String, ?> config;
    /**
     * Valid ads below this count trigger a refill in fetchProcessorAds; -1 is stored when no
     * usable config section was found.
     */
    private int minInventory;
    /**
     * Processors in descending CPM order; getAds and fetchProcessorAds walk it in this order so
     * higher-paying sources are asked first. Only updateConfig replaces its contents.
     */
    private List<NativeAdProcessor> processors;

    // Facade
    private ConnectivityManager connectivityManager;
    /**
     * Created in the constructor on the constructing thread's Looper; refreshes run one at a time
     * on that thread through message 100.
     */
    private Handler handler;
    /**
     * Maps each listener to the Handler its callbacks are posted on; adding the same listener
     * again replaces its handler.
     */
    private ConcurrentHashMap<PoolListener, Handler> listeners = new ConcurrentHashMap<>();

    // States
    private boolean active;

    /**
     * Session events only flip the active flag for SESSION_POOL; a config change reloads config
     * for every strategy. Each flip is followed by a queued refresh so processors start or stop.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onReceive(String s, Event event) {
            if ("hs.app.session.SESSION_START".equals(s)) {
                if (PoolType.SESSION_POOL == strategy) {
                    active = true;
                    scheduleRefresh(null);
                }
            } else if ("hs.app.session.SESSION_END".equals(s)) {
                if (PoolType.SESSION_POOL == strategy) {
                    active = false;
                    scheduleRefresh(null);
                }
            } else if ("hs.commons.config.CONFIG_CHANGED".equals(s)){
                updateConfig(poolName, configKeyName, LocaleManager.getInstance().getCountryCode());
            }
        }
    };

    /**
     * Wires the pool to events and loads its config before deciding the initial active state, so
     * the first refresh at the end already sees the processors. Must be called on a thread with a
     * Looper, because the no-argument Handler constructor binds to the current thread's Looper.
     */
    public NativeAdPool(final String poolName, final String configKeyName, final PoolType strategy, AdMediaConfig config) {
        DisplayOptions options = config.getOptions();
        Logger.debug("HSLog.NativeAdPool", "NativeAdPool(), ad strategy = " + strategy
                + ", preCache icon = " + options.showIcon + ", preCache image = " + options.showMedia
                + ", pool name = " + poolName
                + ", config key name = " + configKeyName);
        this.poolName = poolName;
        this.configKeyName = configKeyName;
        this.strategy = strategy;
        this.adConfig = config;

        // A country change reloads config because ad sources can be filtered by region.
        LocaleManager.initialize(AppContext.getInstance());
        LocaleManager.getInstance().setListener(new LocaleManager.CountryListener() {
            @Override
            public void onCountryChanged(String countryCode) {
                Logger.debug("HSLog.NativeAdPool", "onCountryCodeChanged(), country code = " + countryCode);
                updateConfig(poolName, configKeyName, LocaleManager.getInstance().getCountryCode());
            }
        }, handler);

        // Message 100 carries the processor that asked for the refresh, or null for a general
        // refresh.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        NativeAdProcessor processor = (NativeAdProcessor) msg.obj;
                        refreshProcessors(processor);
                        break;

                    default:
                        break;
                }
            }
        };

        processors = new LinkedList<>();
        connectivityManager = (ConnectivityManager)AppContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Register receiver for network change and screen change
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Screen events only matter to APP_POOL, so other strategies do not listen for them.
        if (PoolType.APP_POOL == strategy) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("HSLog.NativeAdPool", "onReceive(), action = " + intent.getAction());
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if (PoolType.APP_POOL == strategy) {
                        active = true;
                        scheduleRefresh(null);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (PoolType.APP_POOL == strategy) {
                        active = false;
                        scheduleRefresh(null);
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // Connectivity changes leave active alone; refreshProcessors itself stops
                    // processors when no network is connected.
                    scheduleRefresh(null);
                }
            }
        };
        AppContext.getInstance().registerReceiver(receiver, filter);

        // Subscribe receiver for session event and config change event
        EventBus.subscribe("hs.app.session.SESSION_END", eventListener);
        EventBus.subscribe("hs.app.session.SESSION_START", eventListener);
        EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", eventListener);

        // Loads processors before the first refresh queued below.
        updateConfig(poolName, configKeyName, LocaleManager.getInstance().getCountryCode());

        // Decide whether scheduler should be active by check current strategy
        switch(strategy) {
            // APP_POOL runs while the screen is on, SESSION_POOL while a session is active,
            // MANUAL_POOL only after startManualPool; any other strategy keeps the default false.
            case APP_POOL:
                active = ((PowerManager) AppContext.getInstance().getSystemService(Context.POWER_SERVICE)).isScreenOn();
                break;
            case SESSION_POOL:
                active = ActivityTracker.isSessionActive();
                break;
            case MANUAL_POOL:
                active = false;
                break;
            default:
                break;
        }
        // Queues the first refresh; it runs later on the handler thread, not inside the
        // constructor.
        scheduleRefresh(null);
    }

    /**
     * Rebuilds the processor list from the pool section of HSConfig for the given key and country.
     * Processors that still match a source are reused and reconfigured, new ones are created per
     * vendor, and processors left out of the new list are stopped. With no key or no config
     * section, every processor is stopped and removed and minInventory becomes -1.
     */
    @SuppressWarnings("unchecked")
    private void updateConfig(String poolName, String configKeyName, String countryCode) {
        Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), pool name = " + poolName
                + " config key name = " + configKeyName + ", country code = " + countryCode);
        if(TextUtils.isEmpty(configKeyName)){
            if (config != null) {
                config.clear();
            }
            for (NativeAdProcessor processor : processors) {
                processor.stop();
            }
            processors.clear();
            minInventory = -1;
            return;
        }

        configKeyName = configKeyName.trim();
        // The key is tried as given, then with its first letter lowercased, then uppercased; for
        // "BannerPool" that is "BannerPool", "bannerPool", then "BannerPool" again.
        Map<String, Object> tconfig = HSConfig.getMap("nativeAdsPool", configKeyName);
        if(tconfig==null || tconfig.isEmpty()){
            //try a no capital at first.
            String config2 = configKeyName.substring(0,1).toLowerCase(Locale.ROOT)+configKeyName.substring(1);
            tconfig = HSConfig.getMap("nativeAdsPool", config2);
            if(tconfig==null || tconfig.isEmpty()){
                //try capital the first character
                String config3 = configKeyName.substring(0,1).toUpperCase(Locale.ROOT)+configKeyName.substring(1);
                tconfig = HSConfig.getMap("nativeAdsPool", config3);
                if(tconfig==null || tconfig.isEmpty()){
                    if (config != null) {
                        config.clear();
                    }
                    for (NativeAdProcessor processor : processors) {
                        processor.stop();
                    }
                    processors.clear();
                    minInventory = -1;
                    return;
                }
            }
        }
        config = tconfig;
        // If minimumInventory is missing, a debug build throws, while a release build uses 1 and
        // returns before the ad sources are read, leaving the current processors as they are.
        minInventory = ConfigUtils.getInteger(config, -1, "minimumInventory");
        if (minInventory < 0) {
            if (Logger.isDebugging()) {
                throw new RuntimeException("Native ad's 'minAdCount' can not be found");
            } else {
                minInventory = 1;
            }
            return;
        }

        // Each element describes one ad source; a source is skipped for its region, its OS
        // version, a missing id1 or adType, or an unknown vendor.
        List<Map<String, Object>> adSourceArray = ConfigUtils.getList(config, "adSource");
        if (adSourceArray != null && !adSourceArray.isEmpty()) {
            List<NativeAdProcessor> tempProcessors = new LinkedList<>();
            for (Map<String, Object> sourceElement : adSourceArray) {
                // Filter the ad source
                List<String> regionFilterList = ConfigUtils.getList(sourceElement, "regionFilter");
                List<String> regionExceptionList = ConfigUtils.getList(sourceElement, "regionException");

                Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), regionFilterList = " + regionFilterList);
                Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), regionExceptionList = " + regionExceptionList);
                // A non-empty regionFilter is a whitelist and wins: regionException is only read
                // when regionFilter is absent or empty. The country code is compared as given,
                // lowercased and uppercased, so "us" matches a list holding "US".
                if (regionFilterList != null && !regionFilterList.isEmpty()) {
                    if (!regionFilterList.contains(countryCode)
                            && !regionFilterList.contains(countryCode.toLowerCase(Locale.ROOT))
                            && !regionFilterList.contains(countryCode.toUpperCase(Locale.ROOT))) {
                        Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), regionFilterList doesn't contain the countryCode, Continue!");
                        continue;
                    }
                } else if (regionExceptionList != null && !regionExceptionList.isEmpty()) {
                    if (regionExceptionList.contains(countryCode)||
                            regionExceptionList.contains(countryCode.toLowerCase(Locale.ROOT)) ||
                            regionExceptionList.contains(countryCode.toUpperCase(Locale.ROOT))) {
                        Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), regionExceptionList contain the countryCode, Continue!");
                        continue;
                    }
                }

                List<String> versionFilterList = ConfigUtils.getList(sourceElement, "osVersionFilter");
                List<String> versionExceptionList = ConfigUtils.getList(sourceElement, "osVersionException");
                Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), versionFilterList = " + versionFilterList);
                Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), versionExceptionList = " + versionExceptionList);
                String systemVersion = Build.VERSION.RELEASE;
                Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), systemVersion = " + systemVersion + "  systemVersionInt = " + Build.VERSION.SDK_INT);
                // Version lists match by prefix of Build.VERSION.RELEASE, so a filter "5" admits
                // "5.1.1"; as with regions, the whitelist takes precedence over the exception
                // list.
                if (versionFilterList != null && !versionFilterList.isEmpty()) {
                    boolean whitelistContains = false;
                    for (String versionFilter : versionFilterList) {
                        if (systemVersion.startsWith(versionFilter)) {
                            whitelistContains = true;
                            break;
                        }
                    }
                    if (!whitelistContains) {
                        Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), systemVersion doesn't start with versionFilter, Continue!");
                        continue;
                    }
                } else if (versionExceptionList != null && !versionExceptionList.isEmpty()) {
                    boolean blacklistContains = false;
                    for (String versionException : versionExceptionList) {
                        if (systemVersion.startsWith(versionException)) {
                            blacklistContains = true;
                            break;
                        }
                    }
                    if (blacklistContains) {
                        Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), systemVersion starts with versionException, Continue!");
                        continue;
                    }
                }

                String adId = ConfigUtils.getString(sourceElement, "", "id1");
                // Validate the adId and adType
                if (TextUtils.isEmpty(adId)) {
                    Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), id1 is empty, Continue!");
                    continue;
                }
                String adType = ConfigUtils.getString(sourceElement, "", "adType");
                if (TextUtils.isEmpty(adType)) {
                    Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), adType is empty, Continue!");
                    continue;
                }
                BaseNativeAd.AdVendor adVendor = BaseNativeAd.AdVendor.fromName(adType);
                if (adVendor == BaseNativeAd.AdVendor.UNKNOWN) {
                    Logger.debug("HSLog.NativeAdPool", "updateNativeAdConfig(), adVendor is UNKNOWN, Continue!");
                    continue;
                }

                Context context = AppContext.getInstance();
                // A current processor is reused when its applyConfig accepts this source, which
                // keeps its cached ads across a reload.
                NativeAdProcessor processor = findProcessor(sourceElement);
                if (processor == null) {
                    switch (adVendor) {
                        case FACEBOOK:
                            processor = new FacebookPool(context, this, adConfig, poolName);
                            break;

                        case ADMOB:
                            processor = new AdmobPool(context, this, adConfig, poolName);
                            break;

                        case PUBNATIVE:
                            processor = new PubnativePool(context, this, adConfig, poolName);
                            break;

                        case LEADBOLT:
                            processor = new LeadboltPool(context, this, adConfig,  poolName);
                            break;

                        case APPLOVIN:
                            processor = new ApplovinPool(context, this, adConfig,  poolName);
                            break;
                            
                        case STARTAPP:
                          processor = new StartappPool(context, this, adConfig, poolName);
                          break;
                        case MOPUB:
                            processor = new MopubPool(context, this, adConfig, poolName);
                            break;

                        default:
                            break;
                    }
                }

                // Processor is null only for a vendor without a case above; each kept processor
                // gets the new source settings.
                if (processor != null) {
                    tempProcessors.add(processor);
                    processor.updateConfig(sourceElement);
                }
            }

            // Sort processors by descending CPM and replace the processors list
            Collections.sort(tempProcessors, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return comparePriority((NativeAdProcessor) lhs, (NativeAdProcessor) rhs);
                }

                // Orders by descending CPM: with CPMs 2.0 and 5.0 the 5.0 processor comes first;
                // equal CPMs keep their source order because Collections.sort is stable.
                private int comparePriority(NativeAdProcessor lhs, NativeAdProcessor rhs) {
                    if (lhs.getCpm() < rhs.getCpm()) {
                        return 1;
                    } else if (lhs.getCpm() == rhs.getCpm()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Stops only processors dropped from the new list; reused ones keep running.
            for (NativeAdProcessor processor : processors) {
                if (!tempProcessors.contains(processor)) {
                    processor.stop();
                }
            }
            processors.clear();
            processors.addAll(tempProcessors);
        } else {
            // A section with no ad sources empties the pool, while config and minInventory keep
            // the values just read.
            for (NativeAdProcessor processor : processors) {
                processor.stop();
            }
            processors.clear();
        }
    }

    /**
     * Returns the first current processor whose applyConfig accepts the source element, or null so
     * a new processor is created.
     */
    @SuppressWarnings("unchecked")
    private NativeAdProcessor findProcessor(Map<String, ?> sourceElement) {
        for (NativeAdProcessor processor : processors) {
            if (processor.applyConfig(sourceElement)) {
                return processor;
            }
        }
        return null;
    }

    /**
     * Activates a MANUAL_POOL and queues a refresh; for any other strategy a debug build throws
     * and a release build does nothing.
     */
    public void startManualPool() {
        if (PoolType.MANUAL_POOL == strategy) {
            active = true;
            scheduleRefresh(null);
        } else {
            if (Logger.isDebugging()) {
                throw new RuntimeException(
                        "startManualPool of NativeAdPool should not be called when adstrategy is not MANUAL POOL");
            }
        }
    }

    /**
     * Counterpart of startManualPool: deactivating queues a refresh that stops every processor.
     */
    public void stopManualPool() {
        if (PoolType.MANUAL_POOL == strategy) {
            active = false;
            scheduleRefresh(null);
        } else {
            if (Logger.isDebugging()) {
                throw new RuntimeException(
                        "stopManualPool of NativeAdPool should not be called when adstrategy is not MANUAL POOL");
            }
        }
    }
    
    public PoolType getStrategy(){
    	return strategy;
    }

    /**
     * Takes ready ads from processors in CPM order until count is met, each processor asked only
     * for the remainder. For count 5, a first processor with 3 ready gives 3 and the next is asked
     * for 2. A refresh is queued afterwards to refill what was taken. The result is sorted,
     * unmodifiable and can hold fewer than count ads.
     */
    public List<BaseNativeAd> getAds(int count) {
        Logger.debug("HSLog.NativeAdPool",
                "getAds() start, max count = " + count
                        + ", valid native ads count = " + getValidAdCount()
                        + ", available native ads count = " + getAvailableAdCount());

        List<BaseNativeAd> ads = new ArrayList<BaseNativeAd>();
        int remaining = count;
        for (NativeAdProcessor processor : processors) {
            List<BaseNativeAd> readyAds = processor.getReadyAds(remaining);
            // Listeners hear the new ready count only when the processor reports that it removed
            // something.
            if (processor.removeAds(readyAds)) {
                notifyAvailableCount(getAvailableAdCount());
            }

            ads.addAll(readyAds);
            remaining -= readyAds.size();

            if (remaining <= 0) {
                break;
            }
        }

        Logger.debug("HSLog.NativeAdPool",
                "getAds() end, valid native ads count = " + getValidAdCount()
                        + ", available native ads count = " + getAvailableAdCount());
        scheduleRefresh(null);

        Collections.sort(ads, new Comparator<BaseNativeAd>() {
            @Override
            public int compare(BaseNativeAd lhs, BaseNativeAd rhs) {
                return compareAds(lhs, rhs);
            }

            // Higher priority first; among equal priority the ad expiring sooner comes first, so
            // an ad with expire time 100 precedes one with 200.
            private int compareAds(BaseNativeAd lhs, BaseNativeAd rhs) {
                if (lhs.getPriority() < rhs.getPriority()) {
                    return 1;
                } else if (lhs.getPriority() == rhs.getPriority()) {
                    if (lhs.getExpireTime() < rhs.getExpireTime()) {
                        return -1;
                    }
                    else if (lhs.getExpireTime() > rhs.getExpireTime()) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                } else {
                    return -1;
                }
            }
        });

        // Logs how many ads were asked for against how many were supplied.
        reportRequest(count, ads.size());
        return Collections.unmodifiableList(ads);
    }

    /**
     * Sum of ready ads, which is what getAds can hand out right now.
     */
    public int getAvailableAdCount() {
        int sum = 0;
        for (NativeAdProcessor processor : processors) {
            sum += processor.countReadyAds();
        }
        return sum;
    }

    /**
     * Sum of pending ads per processor; this is the count compared against minInventory.
     */
    public int getValidAdCount() {
        int sum = 0;
        for (NativeAdProcessor processor : processors) {
            sum += processor.countPendingAds();
        }
        return sum;
    }

    /**
     * Sum of each processor's maximum ad count; refills aim at this total, not at minInventory.
     */
    private int getCapacity() {
        int sum = 0;
        for (NativeAdProcessor processor : processors) {
            sum += processor.getMaxAdCount();
        }
        return sum;
    }

    /**
     * Returns a ConnectivityManager type constant for the connected network, or -1 when none is
     * connected.
     */
    private int getNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getType();
        } else {
            return -1;
        }
    }

    /**
     * Reads the ready count once, then posts to each listener on its own handler a count update
     * followed by the expiry of adExtra.
     */
    public void notifyListeners(final AbstractNativeAd adExtra) {
        int tempAvailableAdCount = getAvailableAdCount();
        final int availableAdCount = tempAvailableAdCount;

        synchronized (listeners) {
            Iterator<PoolListener> iterator = listeners.keySet().iterator();
            while (iterator.hasNext()) {
                final PoolListener listener = iterator.next();
                listeners.get(listener).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdCountChanged(availableAdCount);
                        listener.onAdExpired(adExtra);
                    }
                });
            }
        }
    }

    /**
     * Posts the given count to every listener on that listener's handler; callbacks run later, not
     * inside this call.
     */
    public void notifyAvailableCount(int availableCount) {
        final int tempAvailableCount = availableCount;
        synchronized (listeners) {
            Iterator<PoolListener> iterator = listeners.keySet().iterator();
            while (iterator.hasNext()) {
                final PoolListener listener = iterator.next();
                listeners.get(listener).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdCountChanged(tempAvailableCount);
                    }
                });
            }
        }
    }

    /**
     * Delivers this listener's callbacks on the main thread.
     */
    public void addListener(PoolListener listener) {
        synchronized (listeners) {
            addListener(listener, null);
        }
    }

    /**
     * A null handler means the main Looper. ConcurrentHashMap rejects a null listener.
     */
    public void addListener(PoolListener listener, Handler handler) {
        synchronized (listeners) {
            listeners.put(listener, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        }
    }

    public void removeListener(PoolListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Every state change goes through this message so refreshes run one at a time on the pool's
     * handler thread; from names the processor whose ad expired or was removed, or is null.
     */
    public void scheduleRefresh(NativeAdProcessor from) {
        handler.sendMessage(Message.obtain(handler, 100, from));
    }

    /**
     * Without a connected network all processors stop whatever active says; otherwise active
     * decides between starting and fetching, or stopping.
     */
    private void refreshProcessors(NativeAdProcessor from) {
        Logger.debug("HSLog.NativeAdPool", "refreshProcessors(), ad strategy = " + strategy);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            stopProcessors();
            return;
        }
        if (active) {
            startProcessors();
            fetchProcessorAds(from);
        } else {
            stopProcessors();
        }
    }

    /**
     * Below minInventory the pool fills toward full capacity, asking processors in CPM order that
     * accept the current network. Example: minInventory 3, valid 1 and capacities 3 and 3 give
     * shortfall 5; a first processor with 1 pending has room 2 and is asked for 2, and if it
     * returns 2 the second is asked for min(3, 3). At or above the minimum only the requesting
     * processor fetches one ad.
     */
    private void fetchProcessorAds(NativeAdProcessor from) {
        Logger.debug("HSLog.NativeAdPool", "fetchProcessorAds(), native ad processors = " + processors);

        if (!processors.isEmpty()) {
            int validAdCount = getValidAdCount();

            Logger.debug("HSLog.NativeAdPool", "startProcessors(), valid native ads count = " + validAdCount
                            + ", available native ads count = " + getAvailableAdCount()
                            + ", min ad count = " + minInventory);

            if (validAdCount < minInventory) {
                Logger.debug("HSLog.NativeAdPool", "fetchProcessorAds(), valid native ad count is smaller than minimum inventory");

                int capacity = getCapacity();
                // Zero or negative when processors already hold their maximum, and then nothing is
                // fetched.
                int shortfall = capacity - validAdCount;
                if (shortfall > 0) {
                    for (NativeAdProcessor processor : processors) {
                        // The network is read again for each processor; if it drops mid-loop the
                        // remaining processors are skipped.
                        int networkType = getNetworkType();
                        if (networkType < 0) {
                            break;
                        }
                        if (!processor.getNetworkType().matchesNetworkType(networkType)) {
                            Logger.debug("HSLog.NativeAdPool", "fetchProcessorAds(), network type not support, vendor =" + processor.getVendor());
                            continue;
                        }

                        // shortfall shrinks by what fetchAds returns, not by what was requested.
                        int holeSize = processor.getMaxAdCount() - processor.countPendingAds();
                        if (holeSize <= 0) {
                            continue;
                        }
                        shortfall -= processor.fetchAds(Math.min(holeSize, shortfall));
                        if (shortfall <= 0) {
                            return;
                        }
                    }
                }
            } else {
                // from must still be in the list, since a config reload may have dropped it.
                if (from != null && processors.contains(from)) {
                    Logger.debug("HSLog.NativeAdPool", "fetchProcessorAds(), fetch one ad for expire or duplicate, " +
                            "vendor = " + from.getVendor());
                    from.fetchAds(1);
                }
            }
        }
    }

    private void startProcessors() {
        Logger.debug("HSLog.NativeAdPool", "startProcessors()");
        for (NativeAdProcessor processor : processors) {
            processor.start();
        }
    }

    private void stopProcessors() {
        Logger.debug("HSLog.NativeAdPool", "stopProcessors()");
        for (NativeAdProcessor processor : processors) {
            processor.stop();
        }
    }

    /**
     * Compares newAd with every valid cached ad except itself. A match is equal title and body, or
     * equal cover image URL, or equal icon URL, since && binds tighter than ||; TextUtils.equals
     * also counts two nulls as equal. Returns false when the matching cached ad has equal or
     * higher priority than newAd; otherwise the cheaper cached ad is kept or removed per
     * saveDuplicate and true is returned. Only the first match is acted on.
     */
    public boolean checkDuplicateAd(BaseNativeAd newAd) {
        for (NativeAdProcessor processor : processors) {
            List<BaseNativeAd> cachedAdList = processor.getValidAds();
            Iterator<BaseNativeAd> iterator = cachedAdList.iterator();
            while (iterator.hasNext()) {
                BaseNativeAd adIns = iterator.next();
                if (adIns == newAd) {
                    continue;
                }
                if (TextUtils.equals(adIns.getTitle(), newAd.getTitle())
                        && TextUtils.equals(adIns.getBody(), newAd.getBody())
                        || TextUtils.equals(adIns.getCoverImageUrl(), newAd.getCoverImageUrl())
                        || TextUtils.equals(adIns.getIconUrl(), newAd.getIconUrl())) {
                    if (adIns.getPriority() >= newAd.getPriority()) {
                        return false;
                    }
                    // saveDuplicate keeps both ads and only records the duplicate.
                    boolean saveDuplicate = HSConfig.getBoolean(false, "nativeAdsPool", getConfigKeyName(), "saveDuplicate");
                    if (saveDuplicate) {
                        if (Logger.isDebugging()) {
                            Logger.debug("save duplicate ad vendor = " + adIns.getVendor());
                        }
                        processor.reportDuplicateAd();
                    } else {
                        Logger.debug("HSLog.NativeAdPool", "checkDuplicateAndClearCheaperAd(), remove old native ad, whose vendor = " + adIns.getVendor());
                        // The refresh names this processor, so once the pool is at or above
                        // minInventory it fetches one replacement ad.
                        if (processor.removeAd(adIns)) {
                            processor.reportDuplicateAd();
                            scheduleRefresh(processor);
                            notifyAvailableCount(getAvailableAdCount());
                        }
                    }

                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Owe is request minus supply: asking for 5 and getting 3 logs owe 2. Logged once with
     * pool-specific and plain keys, and once as a single combined label.
     */
    private void reportRequest(int request, int supply) {

        String requestStr = Integer.valueOf(request).toString();
        String supplyStr = Integer.valueOf(supply).toString();
        String oweStr = Integer.valueOf(request-supply).toString();
        Analytics.logEvent("ADNative_Request",
                "Request_" + poolName, requestStr,
                "Supply_" + poolName, supplyStr,
                "Owe_" + poolName , oweStr,
                "Request", requestStr,
                "Supply", supplyStr,
                "Owe", oweStr);
        
        Analytics.logEvent("libNativeAdsPool", "ADNative", "ADNative_Request", "Request_"+ requestStr+"_Supply_" +supplyStr+"_Owe_" +oweStr+"_PoolName_"+poolName+"_", null, null, null);
    }

    /**
     * Returns the key as passed to the constructor, before the trimming done inside updateConfig.
     */
    public String getConfigKeyName() {
        return configKeyName;
    }
}
