/*
 * Builds an ad from one Appnext offer JSON object. Gson fills a private data holder, and the
 * constructor copies title, description, images, click link, store rating, package, category and
 * revenue into the base ad's setters. It does this after the no-argument constructor has tagged
 * the vendor.
 */
package com.tormerio.affiliateads.S2CAds.Appnext;

import com.google.gson.Gson;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdVendor;

public class AppnextS2CAd extends S2CAd {

    public AppnextS2CAd() {
        vendor = S2CAdVendor.APPNEXT;
    }

    public AppnextS2CAd(String jsonAd) {
        this();
        AppnextData appnextData = new Gson().fromJson(jsonAd, AppnextData.class);
        setTitle(appnextData.title);
        setContent(appnextData.desc);
        setIconUrl(appnextData.urlImg);
        setImgUrl(appnextData.urlImgWide);
        setClickUrl(appnextData.urlApp);
        setStoreRating(appnextData.storeRating);
        setPackageName(appnextData.androidPackage);
        // The category is derived from the raw categories string rather than read from a matching
        // field.
        setCategory(getCategory(appnextData.categories));
        setRevenueType(getRevenueTypeFromData(appnextData.revenueType));
        setRevenueRate(appnextData.revenueRate);
    }

    private Category getCategory(String categories){
        // Any value not starting with "Tools" counts as a game, and the test is case-sensitive.
        // For example, "Puzzle" gives GAME and "Tools,Utilities" gives OTHER. A null categories
        // value throws NullPointerException here.
        return categories.startsWith("Tools") ? Category.OTHER : Category.GAME;
    }

    /**
     * Gson maps JSON keys onto these fields by exact name, so a renamed field stops receiving its
     * value.
     */
    private static class AppnextData {
        public String revenueType;
        public String androidPackage;
        public String campaignId;
        public String title;
        public String desc;
        public String urlImg;
        public String urlImgWide;
        public String urlApp;
        public String urlVideo;
        public String campaignType;
        public float revenueRate;
        public float storeRating;
        public String storeDownloads;
        public String categories;
        public String supportedVersion;
        public String urlVideoHigh;
        public String urlVideo30Sec;
        public String urlVideo30SecHigh;
        public String idx;
        public String bannerId;
        public String country;
        public String appSize;
    }
}
