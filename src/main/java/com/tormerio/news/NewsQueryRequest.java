/*
 * Builds and sends one POST query for a page of news and turns the server's reply into a NewsPage
 * or an HSError. NewsQueryBuilder collects locale, category, listener and Handler, and execute
 * creates an HSJsonConnection to the configured domain and app id and starts it asynchronously.
 * Every reported outcome, including configuration errors found before sending, goes through
 * deliverResult, which posts the listener call to the Handler.
 */
package com.tormerio.news;

import android.os.Handler;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.HSJsonConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a query from the server using specific parameters. Create a query object using
 * {@link NewsQueryBuilder}, and call {@link #execute()} to send the query.
 */
class NewsQueryRequest {

    private static final String TAG = NewsQueryRequest.class.getSimpleName();

    static class NewsQueryBuilder {
        /**
         * Defaults are locale "en-US" and a Handler created on the thread that builds the builder,
         * which needs a Looper on that thread.
         */
        private String locale = "en-US";
        private String category;
        private String maxNewsId;
        private int maxNewsCount = 20;
        private NewsLoader.NewsLoadListener listener;
        private Handler handler = new Handler();

        public NewsQueryRequest build() {
            return new NewsQueryRequest(locale, category, maxNewsId, listener, handler);
        }

        public NewsQueryBuilder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public NewsQueryBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public NewsQueryBuilder setListener(NewsLoader.NewsLoadListener listener) {
            this.listener = listener;
            return this;
        }


        public NewsQueryBuilder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }
    }

    private String locale;
    private String category;
    private String maxNewsId;
    private NewsLoader.NewsLoadListener listener;
    private Handler handler;
    private HSHttpConnection request;

    NewsQueryRequest(String locale, String category, String maxNewsId, NewsLoader.NewsLoadListener listener, Handler handler) {
        this.locale = locale;
        this.category = category;
        this.maxNewsId = maxNewsId;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Sends the query to the server and waits for the result in the background. The result will be delivered to
     * the listener object through the query's {@link Handler}.
     */
    void execute() {
        // A null request means nothing is sent; by then the listener has been told of the error,
        // unless there is no listener.
        HSHttpConnection request = createRequest();
        if (request != null) {
            this.request = request;
            request.startAsync();
        }

    }

    private HSHttpConnection createRequest() {
        // With no listener there is nobody to report to, so the query is dropped without any
        // callback.
        if (listener == null) {
            return null;
        }
        // A null Handler from the builder is replaced by one on the calling thread.
        if (handler == null) {
            handler = new Handler();
        }
        if (locale == null) {
            deliverResult(false, null, new HSError(-1, "No locale set before making the query"));
            return null;
        }
        // An empty string is the fallback, so a missing config entry is caught by isEmpty and
        // reported as error -2; the app id check works the same way with -3.
        String domain = HSConfig.getString("", new String[]{"libCommons", "Domain"});
        if (domain.isEmpty()) {
            deliverResult(false, null,
                          new HSError(-2, "Server domain is not properly configured at \"libCommons\", \"Domain\""));
            return null;
        }
        String appId = HSConfig.getString("", new String[]{"libCommons", "AppID"});
        if (appId.isEmpty()) {
            deliverResult(false, null,
                          new HSError(-3, "App ID is not properly configured at \"libCommons\", \"AppID\""));
            return null;
        }
        // For domain "D" and app id "7" the path is "D/app7/news/query".
        String path = domain + "/app" + appId + "/news/query";
        JSONObject params = buildParams();

        HSHttpConnection request = new HSJsonConnection(path, HttpRequest.HttpMethod.POST, params);
        request.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HSHttpConnection connection) {
                Logger.debug(TAG, "News query finished");
                JSONObject json = connection.getResponseJson();
                if (json == null) {
                    HSError error = new HSError(-4, "Empty body JSON on connection");
                    deliverResult(false, null, error);
                    return;
                }

                JSONObject meta = json.optJSONObject("meta");
                if (meta == null) {
                    HSError error = new HSError(-5, "No meta data");
                    deliverResult(false, null, error);
                    return;
                }

                // A missing code reads as 0 and counts as a failure; only 200 goes on to parse the
                // data object.
                int code = meta.optInt("code", 0);
                if (code != 200) {
                    final int errorCode = -6;

                    HSError error;

                    String errorType = meta.optString("error_type");
                    // LocaleNotFound maps to LocaleNotFoundException with code -1001; any other
                    // type becomes error -6 with code, type and message, for example "Code 500, X
                    // : Y".
                    if (errorType.equals("LocaleNotFound")) {
                        error = new NewsLoader.LocaleNotFoundException(locale);
                    } else {
                        errorType += " : " + meta.optString("error_message");
                        error = new HSError(errorCode, "Code " + code + ", " + errorType);
                    }
                    deliverResult(false, null, error);
                    return;
                }

                JSONObject json_data = json.optJSONObject("data");
                NewsPage page = new NewsPage(json_data);

                deliverResult(true, page, null);
            }

            @Override
            public void onConnectionFailed(HSHttpConnection connection, HSError error) {
                Logger.debug(TAG, "News query failed" + error);
                deliverResult(false, null, error);
            }
        });
        return request;
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            // The timestamp is the current time in milliseconds; max_news_id, when set, is
            // converted with Long.valueOf so it is sent as a number.
            params.put("timestamp", System.currentTimeMillis());
            params.put("locale", locale);
            params.put("category", category);
            if (maxNewsId != null) {
                params.put("max_news_id", Long.valueOf(maxNewsId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Posting runs the listener on the Handler's thread whatever thread reported the result;
     * listener is non-null here because createRequest returns before any delivery when it is null.
     */
    private void deliverResult(final boolean isSucceeded, final NewsPage page, final HSError error) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNewsLoaded(isSucceeded, page, error);
            }
        });
    }
}
