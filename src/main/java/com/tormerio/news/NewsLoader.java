package com.tormerio.news;

import android.os.Handler;

import com.tormerio.commons.utils.HSError;

/**
 * Loads news list for a specific locale from the server.
 */
public class NewsLoader {

    /**
     * Error indicating that the locale being used is currently not supported by the server.
     */
    public static class LocaleNotFoundException extends HSError {

        /**
         * Code -1001 lets callers tell this apart from the codes -1 to -6 raised in
         * NewsQueryRequest.
         */
        LocaleNotFoundException(final String locale) {
            super(-1001, "Locale " + locale + " is not found on the server.");
        }
    }

    /**
     * Callback interface to be used when querying news from the server.
     */
    public interface NewsLoadListener {
        /**
         * Invoked when a news query has finished.
         *
         * @param isSucceeded
         *         Whether the query has returned successfully.
         * @param page
         *         The news returned from the query. If the query hasn't
         *         succeeded, the value will be {@code null}.
         * @param error
         *         The error details if the query has failed.
         */
        void onNewsLoaded(final boolean isSucceeded, final NewsPage page, final HSError error);

    }

    private NewsCacheLoader cacheLoader;

    /**
     * Create a loader with specified locale.
     *
     * @param locale The locale string used for querying news.
     */
    public NewsLoader(final String locale) {
        // The cache loader lowercases the locale and clears cached articles and categories when it
        // differs from the locale stored by the previous loader.
        cacheLoader = new NewsCacheLoader(locale);
    }

    /**
     * Asynchronously loads news of the given category from the server, with the specified max news count.
     * The result of the query will be delivered back using the supplied listener object, called through
     * the supplied {@link android.os.Handler} object.
     *
     * @param category The category string used to query news.
     * @param pageSize The maximum number of news desired. If the server does not return this amount,
     *                 the actual items will be less.
     * @param listener The listener that will be called back when the loading has finished.
     * @param handler  The handler used to invoke the listener.
     */
    public void loadNews(final String category, int pageSize, final NewsLoadListener listener, final Handler handler) {
        // The listener receives at most pageSize articles, while the full server page is written
        // to the cache. Throws IllegalStateException if this loader's queries have been cancelled.
        cacheLoader.loadNews(category, pageSize, listener, handler);
    }

    /**
     * Randomly picks an article from the cache and return it.
     *
     * @return The randomly picked article, or {@code null} if no article can be found.
     */
    public NewsArticle getRandomArticle(final String category) {
        // Reads only the local cache, synchronously on the calling thread. Returns null when
        // nothing is cached for the category.
        return cacheLoader.findRandomArticle(category);
    }
}
