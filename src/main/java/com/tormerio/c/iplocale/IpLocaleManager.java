/*
 * Looks up the device's country from a remote IP-locale service and caches the answer in
 * Preferences. fetchCountry builds a JSON body (package name, version code, platform, SDK level,
 * timestamp) on a new thread. It signs the body's string form with HMAC-SHA256 using a key from
 * HSConfig and sends body and signature as parameters of a GET to the configured URL. If the
 * response's meta.code is 200, data.country_code is stored and getCachedCountry returns it from
 * then on. In every case the callback is posted with the outcome to the given handler, or to the
 * main looper when none is given.
 */
package com.tormerio.c.iplocale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IpLocaleManager {
    private static final String TAG = IpLocaleManager.class.getSimpleName();

    private Context context;

    private String getServerUrl() {
        String url = HSConfig.getString("", "libCommons", "IPLocaleManager", "IPLocaleServerURL");
        // A missing trailing slash is added, so host/path becomes host/path/.
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    private String getSigningKey() {
        return HSConfig.getString("", "libCommons", "IPLocaleManager", "IPLocaleKey");
    }

    public IpLocaleManager(Context context) {
        this.context = context;
    }

    public String getCachedCountry() {
        // Returns the empty string until some fetch has stored a country code.
        return Preferences.getInstance().getString("hs.app.iplocale.PREF_KEY_IPLOCALE", "");
    }

    public interface CountryCallback {
        public void onCountryResult(boolean succeeded, IpLocaleManager manager);
    }

    /**
     * Each call starts its own thread, so overlapping calls send overlapping requests, and
     * whichever succeeds last leaves its country in the cache.
     */
    public void fetchCountry(final CountryCallback callback, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    HSHttpConnection connection = new HSHttpConnection(getServerUrl(), HttpRequest.HttpMethod.GET);

                    JSONObject content = new JSONObject();
                    content.put("app", context.getPackageName());
                    // The package lookup can throw; like any failure in this block it reaches the
                    // catch and is reported as succeeded=false.
                    content.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    content.put("platform", "android");
                    content.put("os_version", Build.VERSION.SDK_INT);
                    // The millisecond timestamp makes the signed body differ from one call to the
                    // next.
                    content.put("timestamp", System.currentTimeMillis());

                    // The signature covers exactly the JSON string sent as content, so the two
                    // must come from the same toString result.
                    connection.setParams(buildSignedParams(content));
                    // Connect and read are each limited to 30000 ms before the request fails.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);

                    // Blocks this worker thread until the request completes, so the callback is
                    // posted only after the response or error is known.
                    connection.startSync();

                    if (connection.isSuccessful()) {
                        String responseString = connection.getResponseString();

                        JSONObject response = new JSONObject(responseString);
                        // A missing meta or code key throws JSONException, which the outer catch
                        // turns into a failed result.
                        int code = response.getJSONObject("meta").getInt("code");
                        if (code == 200) {
                            String country_code = response.getJSONObject("data").getString("country_code");
                            // Only this path writes the cache; a failure leaves any earlier value
                            // in place.
                            Preferences.getInstance().putString("hs.app.iplocale.PREF_KEY_IPLOCALE", country_code);
                            succeeded = true;
                        } else {
                            Logger.debug(TAG, "failed. code: " + response.getJSONObject("meta").getInt("code"));
                        }
                    } else {
                        Logger.debug(TAG, connection.getError().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A final copy is needed because succeeded is reassigned, and the anonymous
                    // Runnable can capture only effectively final locals.
                    final boolean succeededCopy = succeeded;
                    if (handler == null) {
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCountryResult(succeededCopy, IpLocaleManager.this);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCountryResult(succeededCopy, IpLocaleManager.this);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Encodes the MAC as lowercase hex with two characters per byte, so the 32-byte HMAC-SHA256
     * result becomes a 64-character string; returns null when the HmacSHA256 algorithm is
     * unavailable.
     */
    private String sign(String string, String key) {
        String sign = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            byte[] raw = null;
            try {
                SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
                sha256_HMAC.init(secret_key);
                raw = sha256_HMAC.doFinal(string.getBytes("UTF-8"));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuffer result = new StringBuffer();
            for (int i = 0; i < raw.length; i++) {
                result.append(String.format("%02x", raw[i]));
            }
            sign = result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * Produces the two request parameters, the raw JSON under content and its signature under
     * signature.
     */
    private HashMap<String, String> buildSignedParams(JSONObject content) {
        HashMap<String, String> params = new HashMap<>();
        String contentString = content.toString();
        String contentSign = sign(contentString, getSigningKey());

        params.put("content", contentString);
        params.put("signature", contentSign);

        return params;
    }
}
