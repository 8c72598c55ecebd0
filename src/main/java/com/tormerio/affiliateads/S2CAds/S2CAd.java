/*
 * Holds one server-to-client ad: display text, image URLs, package, revenue terms, store rating,
 * click and impression URLs and a category. Vendor subclasses fill these fields; S2CAdProcessor
 * builds them from a JSON string through a (String) constructor. A string map of extra properties
 * carries side data across binds, and missing keys read back as an empty string. sendImpression
 * fires the impression request, and toString dumps the whole object as JSON.
 */
package com.tormerio.affiliateads.S2CAds;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class S2CAd {

    protected S2CAdVendor vendor;
    protected String title;
    protected String content;
    protected String iconUrl;
    protected String imgUrl;
    protected String packageName;
    protected RevenueType revenueType;
    protected float revenueRate;
    protected float storeRating;
    protected String clickUrl;
    protected String impressionUrl;
    protected Category category;

    /**
     * Created empty by the constructor. AdPosition23View caches its derived "mainColor" here.
     */
    protected Map<String, String> externProperties;

    public S2CAd() {
        externProperties = new HashMap<>();
    }

    public S2CAdVendor getVendor() {
        return vendor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public RevenueType getRevenueType() {
        return revenueType;
    }

    public void setRevenueType(RevenueType revenueType) {
        this.revenueType = revenueType;
    }

    public float getRevenueRate() {
        return revenueRate;
    }

    public void setRevenueRate(float revenueRate) {
        this.revenueRate = revenueRate;
    }

    public float getStoreRating() {
        return storeRating;
    }

    public void setStoreRating(float storeRating) {
        this.storeRating = storeRating;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void putExternProperty(String key, String value) {
        externProperties.put(key, value);
    }

    public String getExternProperty(String key) {
        String value = externProperties.get(key);
        // Missing keys read as "" rather than null, so callers test the result with
        // TextUtils.isEmpty.
        return value == null ? "" : value;
    }

    public void removeExternProperty(String key) {
        externProperties.remove(key);
    }

    public void clearExternProperty() {
        externProperties.clear();
    }

    @Override
    public String toString() {
        // Serializes every field by reflection, including subclass fields and externProperties,
        // into JSON text.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public enum Category {
        OTHER,
        GAME
    }

    public enum RevenueType {
        UNKNOWN,
        CPI,
        CPM,
        CPC
    }

    protected RevenueType getRevenueTypeFromData(String revenueTypeData) {
        // Matching ignores case under Locale.ROOT, e.g. "CPM" gives CPM and "Cpc" gives CPC. Any
        // other text, such as "cpa", gives UNKNOWN. The input must be non-null because toLowerCase
        // is called on it.
        switch (revenueTypeData.toLowerCase(Locale.ROOT)) {
            case "cpi":
                return RevenueType.CPI;
            case "cpm":
                return RevenueType.CPM;
            case "cpc":
                return RevenueType.CPC;
        }

        return RevenueType.UNKNOWN;
    }

    public void sendImpression() {
        // A null or empty URL sends nothing. Otherwise each call fires one asynchronous request,
        // with no record kept of earlier sends.
        if (!TextUtils.isEmpty(impressionUrl)) {
            HSHttpConnection connection = new HSHttpConnection(impressionUrl);
            connection.startAsync();

            if (Logger.isDebugging()) {
                Logger.debug("Vendor " + getVendor().name() + " send impression : " + impressionUrl);
            }
        }
    }
}
