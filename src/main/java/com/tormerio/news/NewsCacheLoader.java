/*
 * Sends news queries through NewsQueryRequest and, on one background thread, trims each result to
 * the requested size, marks articles found in the read history, hands the page to the caller's
 * Handler, and writes the full page into the news_cache and category tables. The worker thread and
 * database helper are static, so every loader shares them. A stored locale preference decides
 * whether cached rows from another locale are wiped first. Random picks read the database on the
 * calling thread instead of the worker.
 */
package com.tormerio.news;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.commons.utils.HSError;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Queries news from the server and caches the results in the local database.
 */
class NewsCacheLoader {

    private static final String TAG = NewsCacheLoader.class.getSimpleName();

    private static NewsDatabaseHelper dbHelper;
    private static Preferences prefs;
    private static Handler workerHandler;

    static {
        // Database writes in this class are posted to this one thread, so they run in posting
        // order; a locale-change wipe posted by a constructor therefore runs before the caching
        // work of that loader's later queries.
        HandlerThread workerThread = new HandlerThread("HSNewsLoader");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        dbHelper = new NewsDatabaseHelper(AppContext.getContext());
    }

    private String locale;

    private boolean cancelled;

    NewsCacheLoader(String locale) {
        // Lower-cased so that "en-US" and "en-us" count as the same locale in the change check.
        this.locale = locale.toLowerCase();

        if (prefs == null) {
            prefs = Preferences.getInstance(AppContext.getContext(), "com.tormerio.news.prefs");
        }

        checkLocaleChange();
    }

    /**
     * A stored "de-de" with a new "en-us" wipes the news_cache and category tables; an empty
     * stored value on first use wipes nothing. The new locale is saved in either case.
     */
    private void checkLocaleChange() {
        String currentLocale = prefs.getString("current.locale", "");
        // If there is a valid locale saved previously and it is different from the current one, clear the cache.
        if (!currentLocale.isEmpty() && !currentLocale.equals(locale)) {
            Logger.debug(TAG, "Locale change detected, clear cache and category information");
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    dbHelper.delete(0, null, null);
                    dbHelper.delete(1, null, null);
                }
            });
        }

        prefs.putString("current.locale", locale);
    }

    /**
     * Sits between the server query and the caller's listener: it is called through the request's
     * Handler, then moves all its work to the worker thread.
     */
    private class CachingCallback implements NewsLoader.NewsLoadListener {

        private String category;
        private boolean clearCategory;
        private int pageSize;
        private NewsLoader.NewsLoadListener listener;
        private Handler handler;

        CachingCallback(String category, boolean clearCategory, int pageSize, NewsLoader.NewsLoadListener listener, Handler handler) {
            this.category = category;
            this.clearCategory = clearCategory;
            this.pageSize = pageSize;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onNewsLoaded(final boolean isSucceeded, final NewsPage page, final HSError error) {

            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A copy of the page, limited to the requested page size.
                    NewsPage resultPage = (page == null) ? null : new NewsPage(page, pageSize);
                    // Mark the read articles.
                    if (resultPage != null) {
                        markReadArticles(resultPage.getArticles());
                    }

                    // The listener gets only the trimmed copy, and delivery is posted before the
                    // database writes below, so the listener can run before this page is cached.
                    if (!cancelled && listener != null) {
                        // Deliver the result to the listener.
                        final NewsPage finalResultPage = resultPage;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNewsLoaded(isSucceeded, finalResultPage, error);
                            }
                        });
                    }
                    // Cache the result if it was a resolved remote query.
                    if (isSucceeded && page != null && !cancelled) {
                        // Need to clear current cache in this category?
                        if (clearCategory) {
                            // loadNews always sets clearCategory, so rows tagged with this
                            // category are removed first; then every article of the untrimmed page
                            // is inserted, including those beyond pageSize.
                            dbHelper.delete(0, "category = ?", new String[]{category});
                        }

                        // Insert all news articles
                        for (NewsArticle a : page.getArticles()) {
                            dbHelper.insert(0, a.toContentValues());
                        }


                        // Store the next page ID for the category.
                        ContentValues cv = new ContentValues();
                        cv.put("next_id", page.getNextId());
                        // Changes only an existing category row with this name; when none exists,
                        // the next id is not stored.
                        dbHelper.update(1, cv, "name = ?", new String[]{category});
                    }
                }
            });
        }
    }

    private void checkNotCancelled() {
        if (cancelled) {
            throw new IllegalStateException("Previous query has been cancelled for this loader. " +
                                            "Instantiate a new loader to use.");
        }
    }

    NewsArticle findRandomArticle(String category) {
        // The order string carries the LIMIT too, giving at most one random row of the category,
        // or null when it has none; this runs on the caller's thread.
        Cursor cursor = dbHelper.query(0, null, "category = ?", new String[]{category}, "RANDOM() LIMIT 1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new NewsArticle(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException once cancelled; the caller's listener is wrapped in a
     * CachingCallback so results are trimmed, marked and cached before delivery.
     */
    void loadNews(final String category, int pageSize, NewsLoader.NewsLoadListener listener, Handler handler) {
        checkNotCancelled();
        NewsQueryRequest queryRequest = new NewsQueryRequest.NewsQueryBuilder()
                .setLocale(locale).setCategory(category).setHandler(handler)
                .setListener(new CachingCallback(category, true, pageSize, listener, handler))
                .build();

        queryRequest.execute();
    }

    // Load the article IDs cached in the database and mark them as read.
    private void markReadArticles(List<NewsArticle> articles) {
        Set<String> ids = loadReadIds();
        for (NewsArticle ar : articles) {
            if (ids.contains(ar.getId())) {
                ar.setRead(true);
            }
        }
    }

    private static Set<String> loadReadIds() {
        // Read from history on each call, so articles read since the last load are included. When
        // the query gives no cursor, the set is empty.
        Set<String> readIds = new HashSet<>();
        Cursor cursor = dbHelper.query(2, new String[]{"news_id"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    readIds.add(cursor.getString(cursor.getColumnIndex("news_id")));
                }
            } finally {
                cursor.close();
            }
        }
        return readIds;
    }
}
