/*
 * Prefetches news for the configured categories and hands out cached random articles from them,
 * all through one shared instance. fetchNews sends up to four category loads at once. Each load's
 * callback counts successes and failures and, when more are needed, asks for further categories in
 * list order. getCachedNews builds the article list from the client's cache and may start a new
 * fetch. The fetching flag blocks overlapping rounds, and load callbacks are delivered through the
 * Handler made when the instance is created.
 */
package com.ralrilin.booster.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrilin.booster.MBApplication;

import java.util.ArrayList;
import java.util.List;

public class NewsLoader {

    private static NewsLoader instance = null;

    /**
     * Volatile because fetchNews, fetchCategory and the load callbacks all read and write it.
     */
    private volatile boolean fetching;
    private int successCount;
    private int failedCount;
    private com.tormerio.news.NewsLoader newsClient;
    private Handler handler;
    /**
     * Starts at 4 because indices 0 to 3 are requested by the first batch, so follow-up requests
     * continue from the fifth category.
     */
    private int nextCategoryIndex = 4;

    public static synchronized NewsLoader getInstance() {
        if (instance == null) {
            instance = new NewsLoader();
        }
        return instance;
    }

    private NewsLoader() {
        // The no-argument Handler binds to the looper of whichever thread first calls getInstance,
        // and load callbacks run on that thread.
        handler = new Handler();
        successCount = 0;
        failedCount = 0;
        fetching = false;
        newsClient = new com.tormerio.news.NewsLoader("en_us");
    }

    public static SharedPreferences getPreferences() {
        return MBApplication.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when more than ten minutes have passed since the stored time, and in that
     * case also stores the current time. A second call within ten minutes therefore returns false,
     * and the very first call, with no stored value, returns true.
     */
    public static boolean shouldRefresh() {
        float previousRefreshTime = getPreferences().getFloat("LAST_NEWS_REFRESH_TIME", 0);
        float currentRefreshTime = System.currentTimeMillis();
        long refreshInterval = 1000 * 60 * 10;
        if (currentRefreshTime - previousRefreshTime > refreshInterval) {
            getPreferences().edit().putFloat("LAST_NEWS_REFRESH_TIME", System.currentTimeMillis()).commit();
            return true;
        } else {
            return false;
        }
    }

    public void fetchNews() {
        // A call made while a round is still running is ignored rather than restarting it.
        if (fetching) {
            return;
        }
        fetching = true;
        successCount = 0;
        failedCount = 0;
        // Reset so each round's counters and follow-up index start fresh.
        nextCategoryIndex = 4;
        List<String> categoryConfigList = com.tormerio.commons.config.HSConfig.getList("Application", "News");
        int maxCycle = 4;
        // With six categories, four are requested now; with two categories, both are requested and
        // the wanted count later drops to two.
        int loopCycle = categoryConfigList.size() > maxCycle ? maxCycle : categoryConfigList.size();
        for (int i = 0; i < loopCycle; i++) {
            fetchCategory(i, categoryConfigList);
        }
    }

    private void fetchCategory(final int categoryIndex, final List<String> categoryConfigList) {
        com.tormerio.commons.utils.Logger.debug("categoryIndex:" + categoryIndex + " categoryConfigList.size:" + categoryConfigList.size());
        // Running past the end of the list ends the round without enough successes and frees the
        // flag for the next fetchNews.
        if (categoryIndex >= categoryConfigList.size()) {
            com.tormerio.commons.utils.Logger.debug("Fetch All Category News Failed");
            fetching = false;
            return;
        }
        // Once the round has ended, follow-up callbacks request nothing more.
        if (!fetching) {
            return;
        }
        final String category = categoryConfigList.get(categoryIndex);
        com.tormerio.commons.utils.Logger.debug("category:" + category);
        // Asks for 30 articles of the category; the listener is invoked through the handler.
        newsClient.loadNews(category, 30, new com.tormerio.news.NewsLoader.NewsLoadListener() {
            @Override
            public void onNewsLoaded(boolean succeed, com.tormerio.news.NewsPage newsPage, com.tormerio.commons.utils.HSError hsError) {
                // A page counts as a success only if it holds at least one article, so an empty
                // page counts as a failure.
                if (succeed && newsPage.getArticleCount() > 0) {
                    successCount++;
                } else {
                    failedCount++;
                }
                com.tormerio.commons.utils.Logger.debug("fetchCategorySuccessCount:" + successCount + " " + "fetchCategoryFailedCount:" + failedCount);
                // Four successes (all, with fewer categories) end the fetch. Otherwise, once that
                // many results are in, every further callback requests the next category. For
                // example, three successes and one failure fetch index 4, and if that also fails,
                // the fifth result fetches index 5.
                int wanted = Math.min(4, categoryConfigList.size());
                if (successCount < wanted) {
                    if (successCount + failedCount >= wanted) {
                        com.tormerio.commons.utils.Logger.debug("categoryIndex:" + String.valueOf(nextCategoryIndex));
                        fetchCategory(nextCategoryIndex++, categoryConfigList);
                    }
                } else {
                    com.tormerio.commons.utils.Logger.debug("Fetch All Category News Success");
                    // Clearing the flag lets the next fetchNews start a new round.
                    fetching = false;
                }
            }
        }, handler);
    }

    /**
     * Each of up to four slots takes the first category, from the scan position onward, that
     * yields a cached article. With categories A to E and A empty, A is skipped, B fills slot one,
     * and C, D and E fill the rest. If the list runs out, fewer than four articles are returned.
     */
    public List<com.tormerio.news.NewsArticle> getCachedNews() {
        List<com.tormerio.news.NewsArticle> articles = new ArrayList<>();
        List<String> driverNewsCategoryList = com.tormerio.commons.config.HSConfig.getList("Application", "News");
        int loopCycle = driverNewsCategoryList.size() > 4 ? 4 : driverNewsCategoryList.size();
        // the category index carries over, so each article is searched from the categories after the previous one
        int m = 0;
        for (int i = 0; i < loopCycle; i++) {
            com.tormerio.news.NewsArticle article = null;

            for (; m < driverNewsCategoryList.size() && article == null; m++) {
                article = newsClient.getRandomArticle(driverNewsCategoryList.get(m));
            }
            if (article != null) {
                articles.add(article);
            }
        }
        // Checked after the cache is read, so the articles returned come from the existing cache
        // and not from the fetch this may start.
        if (shouldRefresh()) {
            fetchNews();
        }
        return articles;
    }

    /**
     * Stops at the first category that yields a cached article and returns false for an empty
     * category list.
     */
    public boolean hasCachedNews() {
        boolean hasCachedNews = false;
        List<String> driverNewsCategoryList = com.tormerio.commons.config.HSConfig.getList("Application", "News");
        for (String category : driverNewsCategoryList) {
            com.tormerio.news.NewsArticle article = newsClient.getRandomArticle(category);
            if (article != null) {
                hasCachedNews = true;
                break;
            }
        }

        return hasCachedNews;
    }


}
