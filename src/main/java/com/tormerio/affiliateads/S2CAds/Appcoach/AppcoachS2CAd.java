/*
 * Builds an ad from one Appcoach JSON object. Gson maps the string onto a private data holder, and
 * the constructor copies its fields into the base ad's setters after the no-argument constructor
 * has tagged the vendor. The store rating is random and the category is guessed from the
 * description text.
 */
package com.tormerio.affiliateads.S2CAds.Appcoach;

import com.google.gson.Gson;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdVendor;

public class AppcoachS2CAd extends S2CAd {

    public AppcoachS2CAd() {
        vendor = S2CAdVendor.APPCOACH;
    }

    public AppcoachS2CAd(String jsonAd) {
        // Runs the no-argument constructor first, so the vendor is set before any field is filled.
        this();
        AppcoachData appcoachData = new Gson().fromJson(jsonAd, AppcoachData.class);
        setTitle(appcoachData.name);
        setContent(appcoachData.description);
        setIconUrl(appcoachData.icon_url);
        setImgUrl(appcoachData.image_url);
        setClickUrl(appcoachData.click_url);
        // The Appcoach data holds no rating field, so a random rating is used.
        setStoreRating(getRadomStoreRating());
        setPackageName(appcoachData.pkgName);
        setCategory(getCategory(appcoachData));
        setRevenueType(getRevenueTypeFromData(appcoachData.bid_type));
        setRevenueRate(appcoachData.price);
    }

    // Random rating from 4.0 to 5.0 in steps of 0.1
    private float getRadomStoreRating(){
        // Math.random() * 11 lies in [0, 11) and the cast truncates it to 0..10. For example, 0.73
        // gives 8.03, which truncates to 8 and yields 4.8.
        return 4.0f + (int)(Math.random() * 11) / 10.0f;
    }

    private Category getCategory(AppcoachData appcoachData) {
        // The match is case-sensitive, so "Game" gives OTHER. A null description gives
        // OTHER.
        return appcoachData.description != null && appcoachData.description.contains("game") ? Category.GAME : Category.OTHER;
    }

    /**
     * Gson fills these fields by name, so each name must match a key in the Appcoach ad JSON.
     */
    private class AppcoachData {
        public String name;
        public String pkgName;
        public String tid;
        public String platform;
        public String bid_type;
        public String click_url;
        public String icon_url;
        public String image_url;
        public String tracking_url;
        public String description;
        public float price;
        public int width;
        public int height;
        public int actionType;
        public int slotid;
    }

}
