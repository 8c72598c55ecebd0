/*
 * Builds native ad objects for each supported vendor from a vendor enum and one or more ad ids,
 * behind a lazily created singleton. Creating that singleton subscribes to config-change events,
 * sets every vendor's request limiter capacity from config, and hands its thread pool to the image
 * loader. Each createNativeAd call checks the ids, the Android API level and whether the chosen
 * vendor's SDK is present. It then reads that vendor's expire time from config and passes it, with
 * the vendor's shared limiter, into the ad's constructor. Limiter capacities are re-read on every
 * config-change event, while expire times are read again on each creation.
 */
package com.tormerio.nativeads.base;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.admob.AdmobNativeAd;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.applovin.ApplovinNativeAd;
import com.tormerio.nativeads.base.appnext.AppnextNativeAd;
import com.tormerio.nativeads.base.facebook.FacebookNativeAd;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.nativeads.base.leadbolt.LeadboltNativeAd;
import com.tormerio.nativeads.base.mopub.MopubNativeAd;
import com.tormerio.nativeads.base.pubnative.PubnativeNativeAd;
import com.tormerio.nativeads.base.startapp.StartappNativeAd;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.Locale;

public class NativeAdFactory extends com.tormerio.nativeads.base.api.NativeAdFactory {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * factory to threads that skip the synchronized block.
     */
    private static volatile NativeAdFactory instance = null;
    /**
     * Re-reads the frequency cap for every vendor except UNKNOWN whenever config changes, so
     * limiter capacities follow new config without rebuilding the factory or the ads that already
     * hold these limiters.
     */
    private EventListener configListener = new EventListener() {
        @Override
        public void onReceive(String s, Event event) {
            // The constructor subscribes only to this event name; checking it again keeps the
            // listener inert if it is ever registered for other events.
            if ("hs.commons.config.CONFIG_CHANGED".equals(s) ) {
                for(BaseNativeAd.AdVendor adVendor : BaseNativeAd.AdVendor.values()) {
                    if(adVendor != BaseNativeAd.AdVendor.UNKNOWN) {
                        refreshFrequencyCap(adVendor);
                    }
                }
            }
        }
    };
    /**
     * One limiter per vendor, all starting at capacity 4. Each ad of a vendor receives the same
     * instance, so the capacity set here applies across all ads of that vendor, and
     * refreshFrequencyCap may replace it later.
     */
    private AdRequestLimiter admobCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.ADMOB);
    private AdRequestLimiter facebookCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.FACEBOOK);
    private AdRequestLimiter pubnativeCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.PUBNATIVE);
    private AdRequestLimiter leadboltCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.LEADBOLT);
    private AdRequestLimiter applovinCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.APPLOVIN);
    private AdRequestLimiter startappCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.STARTAPP);
    private AdRequestLimiter mopubCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.MOPUB);
    private AdRequestLimiter appnextCache = new AdRequestLimiter(4, BaseNativeAd.AdVendor.APPNEXT);
    /**
     * Five core threads, at most ten, and idle extra threads end after ten seconds. Because the
     * queue is unbounded, work submitted while five threads are busy waits in the queue rather
     * than starting more threads.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            5,
            10,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()
    );

    /**
     * The first check avoids locking once the instance exists; the second check inside the lock
     * stops two racing threads from each building a factory and subscribing twice.
     */
    public static NativeAdFactory getInstance() {
        if (instance == null) {
            synchronized (NativeAdFactory.class) {
                if (instance == null) {
                    instance = new NativeAdFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that only getInstance creates the factory. Field initializers run before this
     * body, so the listener and all eight limiters already exist when refreshFrequencyCap is
     * called below.
     */
    private NativeAdFactory() {
         // Subscribing here means that a config change after construction resizes the limiters
         // through configListener.
         EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", configListener);
        // Applies the configured caps once at startup, since no config-change event may arrive
        // before the first ads are created.
        for(BaseNativeAd.AdVendor adVendor : BaseNativeAd.AdVendor.values()) {
            if(adVendor != BaseNativeAd.AdVendor.UNKNOWN) {
                refreshFrequencyCap(adVendor);
            }
        }

        // Uses the application context from AppContext rather than any caller's context, because
        // the factory lives as long as the process.
        LocaleManager.initialize(AppContext.getContext());
        // the image loader shares this factory's thread pool
        ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder(AppContext.getContext())
                        .taskExecutor(executor)
                        .build()
        );
    }


    /**
     * Returns a new ad for the vendor, or null when the vendor has no case below (for example
     * UNKNOWN). Throws AdLoadException for missing ids, an old API level, a missing second
     * Startapp id, or a missing SDK outside debug mode. The first id is always the main id, and
     * only Facebook, Admob and Startapp read a second one.
     */
    @Override
    public BaseNativeAd createNativeAd(Context context, BaseNativeAd.AdVendor adVendor, float cpm, String adPlacement, final AdMediaConfig mediaConfig, String... adIds) throws AdLoadException {

        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), adVendor = " + adVendor + " cpm = " + cpm + " ids = " + adIds);
        // Checked before the switch so every branch can read adIds[0] without a bounds check; an
        // empty varargs call lands here.
        if (adIds == null || adIds.length <= 0) {
            Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), ids is null Or the length of ids is 0!");
            throw new AdLoadException("Failed to Create Ad, The Ad's were in the wrong!");
        }

        AbstractNativeAd adInstance = null;

        switch (adVendor) {
            // Facebook is the only vendor that needs ICE_CREAM_SANDWICH_MR1; Pubnative and
            // Startapp need GINGERBREAD_MR1, and the others need GINGERBREAD.
            case FACEBOOK:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < ICE_CREAM_SANDWICH_MR1");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!FacebookNativeAd.isSdkAvailable()) {
                    // In debug logging mode a missing SDK throws an unchecked RuntimeException
                    // instead of the checked AdLoadException; each vendor branch repeats this
                    // pattern.
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Facebook SDK isn't Found!");
                        throw new RuntimeException("Facebook sdk is not found");
                    } else {
                        throw new AdLoadException("Facebook sdk is not found");
                    }
                }

                String placementId;
                // The second id is optional for Facebook: with ids {"a"} the placement id is null,
                // and with {"a", "b"} it is "b".
                if (adIds.length > 1) {
                    placementId = adIds[1];
                } else {
                    placementId = null;
                }
                // The config value is scaled by 1000 before it reaches the ad, so the default 3600
                // arrives as 3600000.
                adInstance = new FacebookNativeAd(context, adIds[0], placementId, getExpireTime(adVendor) * 1000, cpm, adPlacement, facebookCache, mediaConfig);
                break;
            case ADMOB:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!AdmobNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Admob SDK isn't Found!");
                        throw new RuntimeException("Admob sdk is not found");
                    } else {
                        throw new AdLoadException("Admob sdk is not found");
                    }
                }

                // Admob takes an optional second id in the same way as Facebook, with null when
                // only one id is given.
                String secondId = null;
                if (adIds.length > 1) {
                    secondId = adIds[1];
                }
                adInstance = new AdmobNativeAd(context, adIds[0], secondId, getExpireTime(adVendor) * 1000, cpm, adPlacement, admobCache, mediaConfig);
                break;
            case PUBNATIVE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD_MR1");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!PubnativeNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Facebook SDK isn't Found!");
                        throw new RuntimeException("Pubnative sdk is not found");
                    } else {
                        throw new AdLoadException("Pubnative sdk is not found");
                    }
                }

                // Pubnative, Leadbolt, Applovin, Mopub and Appnext read only adIds[0] and ignore
                // any further ids.
                adInstance = new PubnativeNativeAd(context, adIds[0], getExpireTime(adVendor) * 1000, cpm, adPlacement, pubnativeCache, mediaConfig);
                break;
            case LEADBOLT:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }
                if(!LeadboltNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Leadbolt SDK isn't Found!");
                        throw new RuntimeException("Leadbolt SDK is not found!");
                    } else {
                        throw new AdLoadException("Leadbolt sdk is not found");
                    }
                }

                adInstance = new LeadboltNativeAd(context, adIds[0], getExpireTime(adVendor) * 1000, cpm, adPlacement, leadboltCache, mediaConfig);
                break;
            case APPLOVIN:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!ApplovinNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Applovin SDK isn't Found!");
                        throw new RuntimeException("AppLovin sdk is not found");
                    } else {
                        throw new AdLoadException("AppLovin sdk is not found");
                    }
                }

                adInstance = new ApplovinNativeAd(context, adIds[0], getExpireTime(adVendor) * 1000, cpm, adPlacement, applovinCache, mediaConfig);
                break;
            case STARTAPP:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD_MR1");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                // Unlike Facebook and Admob, Startapp needs both ids. This check runs after the
                // API-level check and before the SDK check, so a single id fails here even when
                // the SDK is absent.
                if (adIds.length <= 1) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), The Startapp's NativeAd need two ids, But the ids.length <= 1");
                    throw new AdLoadException("Failed to Create Ad, The Ad's were in the wrong!");
                }

                if(!StartappNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), Startapp SDK isn't Found!");
                        throw new RuntimeException("Startapp sdk is not found");
                    } else {
                        throw new AdLoadException("Startapp sdk is not found");
                    }
                }

                adInstance = new StartappNativeAd(context, adIds[0], adIds[1], getExpireTime(adVendor) * 1000, cpm, adPlacement, startappCache, mediaConfig);
                break;
            case MOPUB:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!MopubNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), MopubNativeAD SDK isn't Found!");
                        throw new RuntimeException("Mopub sdk is not found");
                    } else {
                        throw new AdLoadException("Mopub sdk is not found");
                    }
                }
                adInstance = new MopubNativeAd(context, adIds[0], getExpireTime(adVendor) * 1000, cpm, adPlacement, mopubCache, mediaConfig);
                break;
            case APPNEXT:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), SDK_INT < GINGERBREAD");
                    throw new AdLoadException("Failed to Create Ad, The Android version wasn't supported!");
                }

                if(!AppnextNativeAd.isSdkAvailable()) {
                    if(Logger.isDebugging()) {
                        Logger.debug("HSLog.NativeAdFactory", "createNativeAd(), AppnextNativeAd SDK isn't Found!");
                        throw new RuntimeException("Appnext sdk is not found");
                    } else {
                        throw new AdLoadException("Appnext sdk is not found");
                    }
                }
                adInstance = new AppnextNativeAd(context, adIds[0], getExpireTime(adVendor) * 1000, cpm, adPlacement, appnextCache, mediaConfig);
                break;
            // Covers UNKNOWN and any vendor without a case; no exception is thrown, so callers
            // receive null.
            default:
                break;
        }
        return adInstance;
    }

    /**
     * Builds this package's container view; the fully qualified names separate it from the api
     * type of the same simple name that the method returns.
     */
    @Override
    public com.tormerio.nativeads.base.api.NativeAdContainerView createContainerView(Context context, View highlightView) {
        return new com.tormerio.nativeads.base.NativeAdContainerView(context, highlightView);
    }

    /**
     * Exposes the same pool the image loader runs on, so work queued here competes with image
     * loading for the five core threads.
     */
    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    // looks the vendor up as lower case, then capitalized, then upper case
    private int getExpireTime(BaseNativeAd.AdVendor adVendor) {
        // For ADMOB the keys tried are "admob", then "Admob", then "ADMOB" under
        // nativeAdsBase/expireTime. A negative result moves on to the next spelling, and only the
        // last lookup passes the default of 3600 as its fallback.
        int expireTime = HSConfig.getInteger(-1, new String[]{"nativeAdsBase", "expireTime", adVendor.name().toLowerCase(Locale.ROOT)});
        if(expireTime < 0) {
            expireTime = HSConfig.getInteger(-1, new String[]{"nativeAdsBase", "expireTime", adVendor.name().substring(0, 1).toUpperCase(Locale.ROOT) + adVendor.name().substring(1).toLowerCase(Locale.ROOT)});
            if(expireTime < 0) {
                // Unlike the other two lookups, this upper-casing uses the default locale rather
                // than Locale.ROOT.
                expireTime = HSConfig.getInteger(getDefaultExpireTime(adVendor), new String[]{"nativeAdsBase", "expireTime", adVendor.name().toUpperCase()});
            }
        }
        return expireTime;
    }

    /**
     * The switch has only a default case, so every vendor gets 3600.
     */
    private int getDefaultExpireTime(BaseNativeAd.AdVendor adVendor) {
        int expireTime = 3600;
        switch (adVendor) {
            default:
                break;
        }
        return expireTime;
    }

    // looks the vendor up as lower case, then capitalized, then upper case
    private void refreshFrequencyCap(BaseNativeAd.AdVendor adVendor) {
        // Same three-spelling lookup as getExpireTime, under nativeAdsBase/frequencyCap, with the
        // default of 4 given only to the last lookup.
        int frequencyCap = HSConfig.getInteger(-1, new String[]{"nativeAdsBase", "frequencyCap", adVendor.name().toLowerCase(Locale.ROOT)});
        if(frequencyCap < 0) {
            frequencyCap = HSConfig.getInteger(-1, new String[]{"nativeAdsBase", "frequencyCap", adVendor.name().substring(0, 1).toUpperCase(Locale.ROOT) + adVendor.name().substring(1).toLowerCase(Locale.ROOT)});
            if(frequencyCap < 0) {
                frequencyCap = HSConfig.getInteger(getDefaultFrequencyCap(adVendor), new String[]{"nativeAdsBase", "frequencyCap", adVendor.name().toUpperCase()});
            }
        }
        // A configured value of zero passes the negative checks above, so this step replaces 0
        // (and any negative) with the default: a config of 0 for Facebook still yields capacity 4.
        if(frequencyCap <= 0) {
            frequencyCap = getDefaultFrequencyCap(adVendor);
        }
        // Maps the vendor to its own limiter field. UNKNOWN falls through to default and changes
        // nothing, although both callers already skip it.
        switch (adVendor) {
            case FACEBOOK:
                facebookCache.setCapacity(frequencyCap);
                break;
            case ADMOB:
                admobCache.setCapacity(frequencyCap);
                break;
            case PUBNATIVE:
                pubnativeCache.setCapacity(frequencyCap);
                break;
            case LEADBOLT:
                leadboltCache.setCapacity(frequencyCap);
                break;
            case APPLOVIN:
                applovinCache.setCapacity(frequencyCap);
                break;
            case STARTAPP:
                startappCache.setCapacity(frequencyCap);
                break;
            case MOPUB:
                mopubCache.setCapacity(frequencyCap);
                break;
            case APPNEXT:
                appnextCache.setCapacity(frequencyCap);
                break;
            default:
                break;
        }
    }

    /**
     * The switch has only a default case, so every vendor gets 4, matching the capacity each
     * limiter is built with.
     */
    private int getDefaultFrequencyCap(BaseNativeAd.AdVendor adVendor) {
        int cap = 4;
        switch (adVendor) {
            default:
                break;
        }
        return cap;
    }
}
