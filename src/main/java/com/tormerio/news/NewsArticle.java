/*
 * Models a news article that moves between three forms: a server JSON object, a row of the
 * news_cache table, and an id-only placeholder used for related articles. The JSON and Cursor
 * constructors fill the same fields, and toContentValues writes them back under the column names
 * the Cursor constructor reads, so a cached article can be saved and reloaded. Images travel as a
 * JSON array string built from each NewsImage's raw object. Related articles are reduced to a
 * comma-separated id list, so after a reload they carry only their ids.
 */
package com.tormerio.news;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a news article.
 */
public class NewsArticle {

    /**
     * Represents a news image associated with a {@link NewsArticle} object.
     */
    public static class NewsImage {

        /**
         * The image URL.
         */
        public String url;

        /**
         * The secondary S3 URL for the image if any, or empty string.
         */
        public String s3Url;

        /**
         * The image width.
         */
        public int width;

        /**
         * The image height.
         */
        public int height;

        /**
         * The raw object this image was parsed from; ImageList.toJsonString writes it back
         * unchanged, so stored JSON keeps every key, and the URL checks below run again when the
         * row is read back.
         */
        public JSONObject json;

        /**
         * Missing url or s3_url keys come back as null through optString's null fallback, and
         * missing sizes as 0. Any URL that is null or fails Patterns.WEB_URL is replaced by an
         * empty string, so url and s3Url are never null once construction finishes.
         */
        public NewsImage(JSONObject jsonObject) {
            json = jsonObject;
            url = jsonObject.optString("url", null);
            s3Url = jsonObject.optString("s3_url", null);
            width = jsonObject.optInt("width");
            height = jsonObject.optInt("height");

            if (url == null || !Patterns.WEB_URL.matcher(url).matches()) {
                url = "";
            }

            if (s3Url == null || !Patterns.WEB_URL.matcher(s3Url).matches()) {
                s3Url = "";
            }
        }
    }

    private static class ImageList {

        private List<NewsImage> items;

        ImageList() {
            items = new ArrayList<>(1);
        }

        /**
         * Rebuilds the list from the images column; unparseable text leaves an empty list, and a
         * JSONException while reading an element stops the loop but keeps the images already
         * added.
         */
        ImageList(String jsonString) {
            items = new ArrayList<>(1);
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj;
                try {
                    obj = (JSONObject)jsonArray.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
                NewsImage im = new NewsImage(obj);
                items.add(im);
            }
        }

        public void add(NewsImage im) {
            items.add(im);
        }

        public List<NewsImage> getItems() {
            return items;
        }

        /**
         * Produces the string that the String constructor above parses back when the row is read
         * by the Cursor constructor.
         */
        public String toJsonString() {
            JSONArray jsonArray = new JSONArray();

            for (NewsImage img : items) {
                jsonArray.put(img.json);
            }

            return jsonArray.toString();
        }
    }

    private String id;
    private String title;
    /**
     * Starts as an empty list, so articles built from JSON without imgs, or from an id alone,
     * still return a usable image list.
     */
    private ImageList images = new ImageList();
    private String locale;
    private String category;
    private String localCategory;
    private String origin;
    private String country;
    private String sourceName;
    private String sourceUrl;
    private String updatedTime;
    private List<NewsArticle> relatedArticles = new ArrayList<>();
    /**
     * Set only through setRead, which NewsCacheLoader calls for ids found in the history table;
     * toContentValues does not write it.
     */
    private boolean isRead;

    /**
     * Reads a column only when the cursor has it (getColumnIndex gives -1 otherwise), so a
     * projection with fewer columns leaves those fields null.
     */
    NewsArticle(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("news_id");
        int titleIndex = cursor.getColumnIndex("title");
        int imgIndex = cursor.getColumnIndex("images");
        int localeIndex = cursor.getColumnIndex("locale");
        int categoryIndex = cursor.getColumnIndex("category");
        int localCategoryIndex = cursor.getColumnIndex("local_category");
        int originIndex = cursor.getColumnIndex("origin");
        int countryIndex = cursor.getColumnIndex("country");
        int sourceIndex = cursor.getColumnIndex("source");
        int urlIndex = cursor.getColumnIndex("source_url");
        int timeIndex = cursor.getColumnIndex("updated_time_desc");
        int relIndex = cursor.getColumnIndex("relative_ids");

        if (idIndex != -1) {
            id = cursor.getString(idIndex);
        }
        if (titleIndex != -1) {
            title = cursor.getString(titleIndex);
        }
        if (imgIndex != -1) {
            images = new ImageList(cursor.getString(imgIndex));
        }
        if (localeIndex != -1) {
            locale = cursor.getString(localeIndex);
        }
        if (categoryIndex != -1) {
            category = cursor.getString(categoryIndex);
        }
        if (localCategoryIndex != -1) {
            localCategory = cursor.getString(localCategoryIndex);
        }
        if (originIndex != -1) {
            origin = cursor.getString(originIndex);
        }
        if (countryIndex != -1) {
            country = cursor.getString(countryIndex);
        }
        if (sourceIndex != -1) {
            sourceName = cursor.getString(sourceIndex);
        }
        if (urlIndex != -1) {
            sourceUrl = cursor.getString(urlIndex);
        }
        if (timeIndex != -1) {
            updatedTime = cursor.getString(timeIndex);
        }
        // The id list is comma separated.
        if (relIndex != -1) {
            String relStr = cursor.getString(relIndex);
            // Each non-empty id becomes an id-only article; for example "a,,b" gives two related
            // articles, "a" and "b", and an empty string gives none.
            String[] relIds = relStr.split(",");
            for (String relId : relIds) {
                if (!relId.isEmpty()) {
                    NewsArticle article = new NewsArticle(relId);
                    relatedArticles.add(article);
                }
            }
        }
    }

    /**
     * Holds just an id, as rebuilt from relative_ids; every other field stays null.
     */
    NewsArticle(String id) {
        this.id = id;
    }

    /**
     * Missing string keys become empty strings through optString, and each related news object is
     * parsed with this same constructor.
     */
    NewsArticle(JSONObject jsonObject) {
        id = jsonObject.optString("news_id");
        title = jsonObject.optString("title");

        // imgs
        JSONArray imgs = jsonObject.optJSONArray("imgs");
        if (imgs != null) {
            int length = imgs.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = imgs.optJSONObject(i);
                NewsImage image = new NewsImage(obj);
                images.add(image);
            }
        }

        // locale and category
        String localeCategory = jsonObject.optString("locale_category");
        // The key joins locale and category with "::", so "en-us::sports" sets locale to "en-us"
        // and category to "sports"; any other token count leaves both null.
        String[] tokens = localeCategory.split("::");
        if (tokens.length == 2) {
            locale = tokens[0];
            category = tokens[1];
        }

        // The server's category key is stored as localCategory, apart from the category parsed
        // above, which is the value cache rows are deleted and picked by.
        localCategory = jsonObject.optString("category");

        // origin, country, source, source url, updated time
        origin = jsonObject.optString("origin");
        country = jsonObject.optString("country");
        JSONObject source = jsonObject.optJSONObject("source");
        if (source != null) {
            sourceName = source.optString("name");
            sourceUrl = source.optString("url");

            // A source URL failing Patterns.WEB_URL is cleared, and a missing source object clears
            // both name and URL, so on this path these two fields end up non-null.
            if (!Patterns.WEB_URL.matcher(sourceUrl).matches()) {
                sourceUrl = "";
            }
        } else {
            sourceUrl = "";
            sourceName = "";
        }
        updatedTime = jsonObject.optString("updated_time");

        // related news
        JSONArray related = jsonObject.optJSONArray("relative_news");
        if (related != null) {
            int size = related.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = related.optJSONObject(i);
                NewsArticle article = new NewsArticle(obj);
                relatedArticles.add(article);
            }
        }
    }

    /**
     * ID of the article.
     */
    public String getId() {
        return id;
    }

    /**
     * Title of the article.
     */
    public String getTitle() {
        return title;
    }

    /**
     * A list of images for this article.
     */
    public List<NewsImage> getImages() {
        return images != null ? images.getItems() : new ArrayList<NewsImage>();
    }

    /**
     * The category of the article.
     */
    public String getCategory() {
        return category;
    }

    /**
     * URL of the source.
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    void setRead(boolean read) {
        isRead = read;
    }

    @Override
    public boolean equals(Object o) {
        // Articles are equal when their ids match, with TextUtils.equals treating two null ids as
        // equal; no other field is compared.
        return o instanceof NewsArticle && TextUtils.equals(id, ((NewsArticle)o).getId());
    }

    @Override
    public String toString() {
        String imgUrl = null;
        List<NewsImage> imgLinks = images.getItems();
        if (imgLinks.size() > 0) {
            imgUrl = imgLinks.get(0).url;
        }

        return          String.format(Locale.US,
                        "ID: %s, title: %s, source URL: %s, first img URL: %s",
                        id, title, sourceUrl, imgUrl);
    }

    /**
     * Mirrors the Cursor constructor column by column, so the result suits an insert into
     * news_cache and reads back through that constructor.
     */
    ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("news_id", id);
        cv.put("title", title);
        cv.put("locale", locale);
        cv.put("category", category);
        cv.put("local_category", localCategory);
        cv.put("origin", origin);
        cv.put("country", country);
        cv.put("source", sourceName);
        cv.put("source_url", sourceUrl);
        cv.put("updated_time_desc", updatedTime);
        cv.put("images", images.toJsonString());
        // The id list is comma separated.
        StringBuilder builder = new StringBuilder();
        // Joins related ids with commas and no trailing separator, so ids "a" and "b" give "a,b"
        // and no related articles give an empty string.
        for (int i = 0, size = relatedArticles.size(); i < size; ++i) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(relatedArticles.get(i).getId());
        }
        cv.put("relative_ids", builder.toString());

        return cv;
    }
}
