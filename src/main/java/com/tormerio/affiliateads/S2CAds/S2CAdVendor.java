/*
 * Maps the adType text from config to a vendor, and each vendor to the processor class and ad
 * class that S2CAdProcessor instantiates by reflection. Both classes need a public constructor
 * taking one String.
 */
package com.tormerio.affiliateads.S2CAds;

import com.tormerio.affiliateads.S2CAds.Appcoach.AppcoachS2CAd;
import com.tormerio.affiliateads.S2CAds.Appcoach.AppcoachS2CAdProcessor;
import com.tormerio.affiliateads.S2CAds.Appnext.AppnextS2CAd;
import com.tormerio.affiliateads.S2CAds.Appnext.AppnextS2CAdProcessor;
import com.tormerio.affiliateads.S2CAds.Pubnative.PubnativeS2CAd;
import com.tormerio.affiliateads.S2CAds.Pubnative.PubnativeS2CAdProcessor;

import java.util.HashMap;
import java.util.Locale;

public enum S2CAdVendor {

    /**
     * Has no classes, so getProcessor returns null for this vendor.
     */
    UNKNOWN(null, null),
    APPNEXT(AppnextS2CAdProcessor.class, AppnextS2CAd.class),
    PUBNATIVE(PubnativeS2CAdProcessor.class, PubnativeS2CAd.class),
    APPCOACH(AppcoachS2CAdProcessor.class, AppcoachS2CAd.class),
    ;

    private Class<?> processorType;
    private Class<?> adType;

    /**
     * Keyed by each constant's name. The static block fills it once, after all constants exist.
     */
    private static final HashMap<String, S2CAdVendor> stringMap = new HashMap<>();

    static {
        for (S2CAdVendor v : values()) {
            stringMap.put(v.toString(), v);
        }
    }

    S2CAdVendor(Class<?> processorType, Class<?> adType) {
        this.adType = adType;
        this.processorType = processorType;
    }

    public Class<?> getProcessorType() {
        return processorType;
    }

    public Class<?> getAdType() {
        return adType;
    }

    /**
     * Get vendor from config string
     */
    public static S2CAdVendor get(String vendor) {
        // Trims and uppercases with Locale.US, so " pubnative " finds PUBNATIVE even under a
        // Turkish default locale, where 'i' uppercases to a dotted capital. Unknown text gives
        // null, and null input throws.
        return stringMap.get(vendor.trim().toUpperCase(Locale.US));
    }
}
