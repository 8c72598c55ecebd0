package com.tormerio.commons.connection;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.HSError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request through {@link HttpURLConnection}, run on the calling thread ({@link #startSync()}) or on a
 * thread of its own ({@link #startAsync()}, the listener then hears the result on the main thread).
 * A request that got any response "finishes", whatever its status; {@link #isSuccessful()} tells a 2xx status.
 * It "fails" only when no response came (bad URL, network error).
 */
public class HSHttpConnection {

    public interface OnConnectionFinishedListener {
        void onConnectionFinished(HSHttpConnection connection);

        void onConnectionFailed(HSHttpConnection connection, HSError error);
    }

    private static final String CHARSET = "UTF-8";

    private final String url;
    private final HttpRequest.HttpMethod method;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] requestBody;
    private File downloadFile;
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    private OnConnectionFinishedListener listener;

    private volatile boolean cancelled;
    private volatile HttpURLConnection urlConnection;

    private int responseCode = -1;
    private byte[] body;
    private HSError error;

    public HSHttpConnection(String url) {
        this(url, HttpRequest.HttpMethod.GET);
    }

    public HSHttpConnection(String url, HttpRequest.HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setConnectTimeout(int timeoutMillis) {
        connectTimeout = timeoutMillis;
    }

    public void setReadTimeout(int timeoutMillis) {
        readTimeout = timeoutMillis;
    }

    /**
     * Query parameters of a GET; the form body of a POST that has no body of its own.
     */
    public void setParams(Map<String, String> params) {
        this.params.clear();
        this.params.putAll(params);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        try {
            requestBody = body.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A successful response is written to this file instead of being kept in memory.
     */
    public void setDownloadFile(File file) {
        downloadFile = file;
    }

    public void setConnectionFinishedListener(OnConnectionFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the request on this thread; the listener, if any, is called before this returns.
     */
    public void startSync() {
        run();
        if (!cancelled) {
            notifyListener();
        }
    }

    /**
     * Runs the request on a new thread; the listener, if any, is called on the main thread.
     */
    public void startAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HSHttpConnection.this.run();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            notifyListener();
                        }
                    }
                });
            }
        }, "HSHttpConnection").start();
    }

    /**
     * Stops the request; the listener hears nothing more from it.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = urlConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isSuccessful() {
        return error == null && responseCode >= 200 && responseCode < 300;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getResponseString() {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body as a JSON object, or null when it is missing or not JSON.
     */
    public JSONObject getResponseJson() {
        String string = getResponseString();
        if (string == null) {
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            return null;
        }
    }

    public HSError getError() {
        return error;
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        if (responseCode > 0) {
            listener.onConnectionFinished(this);
        } else {
            listener.onConnectionFailed(this, error);
        }
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            String query = encodeParams();
            byte[] output = requestBody;
            String requestUrl = url;
            if (method == HttpRequest.HttpMethod.GET || output != null) {
                if (!query.isEmpty()) {
                    requestUrl += (url.indexOf('?') < 0 ? "?" : "&") + query;
                }
            } else if (!query.isEmpty()) {
                output = query.getBytes(CHARSET);
                if (!headers.containsKey("Content-Type")) {
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                }
            }

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            urlConnection = connection;
            if (cancelled) {
                throw new IOException("Cancelled");
            }
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (output != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(output);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            if (ok && downloadFile != null) {
                copy(in, new FileOutputStream(downloadFile));
            } else if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(in, bytes);
                body = bytes.toByteArray();
            }
            responseCode = code;
            if (!ok) {
                error = new HSError(code, "HTTP " + code + " " + connection.getResponseMessage());
            }
        } catch (IOException | RuntimeException e) {
            responseCode = -1;
            error = new HSError(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            urlConnection = null;
        }
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), CHARSET));
        }
        return query.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
