/*
 * Defines the vendor-neutral contract for a native ad: the vendor, content type and lifecycle
 * state enums, plus abstract methods for loading, expiry, listeners, view registration and the
 * text and image getters. Vendor adapters such as the AdMob one extend it through a base class and
 * report their content through these getters.
 */
package com.tormerio.nativeads.base.api;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Locale;

public abstract class BaseNativeAd {

    public enum AdVendor {
        UNKNOWN(-1),
        FACEBOOK(0),
        ADMOB(1),
        PUBNATIVE(2),
        LEADBOLT(3),
        APPLOVIN(4),
        STARTAPP(5),
        MOPUB(6),
        APPNEXT(7);

        private int code; // 广告提供商代号

        AdVendor(int code) {
            this.code = code;
        }

        /**
         * Filled once in the static block with every vendor except UNKNOWN, keyed by the enum
         * constant name.
         */
        private static final HashMap<String, AdVendor> vendorsByName;

        static {
            vendorsByName = new HashMap<>();
            for (AdVendor vendor : AdVendor.values()) {
                if (UNKNOWN == vendor) {
                    continue;
                }
                vendorsByName.put(vendor.toString(), vendor);
            }
        }

        /**
         * Trims the name and upper-cases it with Locale.US before looking it up, so " admob "
         * gives ADMOB, while unlisted names give UNKNOWN; a null name throws NullPointerException
         * at trim().
         */
        public static AdVendor fromName(String dspName) {
            AdVendor vendor = vendorsByName.get(dspName.trim().toUpperCase(Locale.US));
            if (vendor == null) {
                return UNKNOWN;
            }
            return vendor;
        }
    }

    public enum AdContentType {
        UNKNOWN, APP, CONTENT
    }

    public enum AdState {
        BLANK,         //广告未初始化
        AD_REQUESTING, //正在请求
        PRE_CACHING,   //缓存图像中
        LIVING,        //广告正常显示时期
        WILL_EXPIRE,
        EXPIRED;

        /**
         * 判断广告是否处于活跃状态
         */
        public boolean isActive() {
            // Requesting and caching count as active as well as LIVING; BLANK, WILL_EXPIRE and
            // EXPIRED return false.
            return LIVING == this
                    || AD_REQUESTING == this
                    || PRE_CACHING == this;
        }

        /**
         * 判断是否可以显示广告
         */
        public boolean isReadyToShow() {
            // Unlike isActive(), a state still in AD_REQUESTING is not ready to show, while
            // PRE_CACHING is.
            return LIVING == this
                    || PRE_CACHING == this;
        }

        /**
         * 判断广告是否正常显示
         */
        public boolean isLiving() {
            return LIVING == this;
        }
    }

    // Starts an ad request; false if no request was made
    public abstract boolean loadAd();

    public abstract boolean isExpired();

    public abstract boolean isExpiring();

    // Expiration time of the ad
    public abstract long getExpireTime();

    public abstract AdState getState();

    public abstract AdVendor getVendor();

    public abstract String getAdId();

    public abstract String getAdKey();

    public abstract float getPriority();

    public abstract void release();

    /**
     * Binds this ad's content to the views held by the given container.
     */
    public abstract void registerView(Context context, NativeAdContainerView hsNativeAdContainerView);

    public abstract void addListener(NativeAdListener listener);

    /**
     * Same as addListener, with a handler given alongside the listener.
     */
    public abstract void addListenerWithHandler(NativeAdListener listener, Handler listenerHandler);

    public abstract String getBody();

    public abstract String getTitle();

    public abstract String getSubTitle();

    public abstract String getIconUrl();

    public abstract String getCoverImageUrl();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();
}
