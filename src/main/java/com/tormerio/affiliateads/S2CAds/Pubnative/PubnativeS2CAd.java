/*
 * Builds an ad from one Pubnative promotion JSON object. Gson fills a private data holder, and the
 * constructor copies text, images, click link and app details into the base ad. It also takes the
 * impression beacon URL. Pubnative's revenue model names are mapped by an override of
 * getRevenueTypeFromData, and a prefix test on the category name gives the category.
 */
package com.tormerio.affiliateads.S2CAds.Pubnative;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdVendor;

import java.util.List;
import java.util.Locale;

public class PubnativeS2CAd extends S2CAd {

    public PubnativeS2CAd() {
        vendor = S2CAdVendor.PUBNATIVE;
    }

    public PubnativeS2CAd(String jsonAd) {
        this();
        // Only malformed JSON is caught. In that case the ad keeps just the vendor set by this().
        try {
            PubnativeData pubnativeData = new Gson().fromJson(jsonAd, PubnativeData.class);
            setTitle(pubnativeData.title);
            setContent(pubnativeData.description);
            setIconUrl(pubnativeData.icon_url);
            setImgUrl(pubnativeData.banner_url);
            setClickUrl(pubnativeData.click_url);
            setStoreRating(pubnativeData.app_details.store_rating);
            setPackageName(pubnativeData.app_details.store_id);
            setCategory(getCategory(pubnativeData.app_details.category));
            setRevenueType(getRevenueTypeFromData(pubnativeData.revenue_model));
            // The integer points value serves as the revenue rate.
            setRevenueRate(pubnativeData.points);
            // Each beacon of type "impression" overwrites the impression URL, so with several the
            // last one wins. The type match is case-sensitive.
            if (pubnativeData.beacons != null && pubnativeData.beacons.size() > 0) {
                for (PubnativeData.BeaconsBean beacon : pubnativeData.beacons) {
                    if (beacon.type.equals("impression")) {
                        setImpressionUrl(beacon.url);
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected RevenueType getRevenueTypeFromData(String dataRevenueType) {
        RevenueType type;
        switch (dataRevenueType.toLowerCase(Locale.ROOT)) {
            case "cpa":
                type = RevenueType.CPI;
                break;
            case "cpm":
                type = RevenueType.CPM;
                break;
            case "cpc":
                type = RevenueType.CPC;
                break;
            default:
                type = RevenueType.UNKNOWN;
                break;
        }
        return type;
    }


    private Category getCategory(String categoryName) {
        // Only names starting with "Games", checked case-sensitively, count as games. For example,
        // "Games/Puzzle" gives GAME and "games" gives OTHER.
        return categoryName.startsWith("Games") ? Category.GAME : Category.OTHER;
    }

    /**
     * Field names match Pubnative's JSON keys, which Gson maps by name. Fields typed Object accept
     * any JSON value.
     */
    private static class PubnativeData {
        public String type;
        public String title;
        public String description;
        public String cta_text;
        public String revenue_model;
        public int points;
        public String cid;
        public AppDetailsBean app_details;
        public String icon_url;
        public String banner_url;
        public String portrait_banner_url;
        public String click_url;
        public List<BeaconsBean> beacons;

        public static class AppDetailsBean {
            public String name;
            public String platform;
            public String developer;
            public String publisher;
            public Object url_scheme;
            public String store_id;
            public Object store_url;
            public float store_rating;
            public int total_ratings;
            public String category;
            public Object sub_category;
            public List<String> store_categories;
            public String size;
            public String version;
            public String release_date;
            public String age_rating;
            public List<?> review_pros;
            public List<?> review_cons;
            public String review;
            public String store_description;
            public Object review_url;
            public String installs;
        }

        public static class BeaconsBean {
            public String type;
            public String url;
        }
    }
}
