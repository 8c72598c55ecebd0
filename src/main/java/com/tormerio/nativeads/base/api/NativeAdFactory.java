/*
 * Declares the public entry point for creating native ads and their container views. getInstance()
 * returns the implementation from the base package, and createNativeAd reports failures through
 * AdLoadException.
 */
package com.tormerio.nativeads.base.api;

import android.content.Context;
import android.view.View;


public abstract class NativeAdFactory {

    /**
     * Synchronized, but it only delegates to com.tormerio.nativeads.base.NativeAdFactory.getInstance().
     */
    public static synchronized NativeAdFactory getInstance() {
        return com.tormerio.nativeads.base.NativeAdFactory.getInstance();
    }

    public static class AdLoadException extends Exception {
        public AdLoadException(String message) {
            super(message);
        }
    }

    /**
     * Creates an ad for the given vendor, priority, placement and media settings; any failure is
     * thrown as AdLoadException.
     */
    public abstract BaseNativeAd createNativeAd(Context context, BaseNativeAd.AdVendor vendor, float priority, String placementName, AdMediaConfig mediaConfig, String... tags) throws AdLoadException;

    public abstract NativeAdContainerView createContainerView(Context context, View containerView);
}
