package com.tormerio.news;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a collection of news fetched from the server.
 */
public class NewsPage {

    private List<NewsArticle> articles;
    private String nextId;

    /**
     * A list of articles for this page.
     */
    public List<NewsArticle> getArticles() {
        return articles;
    }

    /**
     * Used for loading next page of news.
     */
    public String getNextId() {
        return nextId;
    }

    /**
     * The number of articles in this page.
     */
    public int getArticleCount() {
        return (articles == null) ? 0 : articles.size();
    }

    // Create a page by copying part of the elements from another page.
    NewsPage(NewsPage copiedPage, int elementCount) {
        List<NewsArticle> otherArticles = copiedPage.getArticles();
        int copiedCount = Math.min(elementCount, otherArticles.size());
        articles = new ArrayList<>(otherArticles.size());
        for (int i = 0; i < copiedCount; ++i) {
            articles.add(otherArticles.get(i));
        }
        nextId = copiedPage.getNextId();
    }

    /**
     * A missing "news" array gives an empty page. nextId is null when the server sends no
     * "next_id".
     */
    NewsPage(JSONObject json_data) {
        articles = new ArrayList<>(20);
        JSONArray array = json_data.optJSONArray("news");
        if (array != null) {
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = array.optJSONObject(i);
                NewsArticle news = new NewsArticle(obj);
                articles.add(news);
            }
        }
        nextId = json_data.optString("next_id", null);
    }
}
