/*
 * Keeps a single app-wide country code, seeded from the IP locale cache and refreshed by an IP
 * lookup whenever it is empty. initialize() must run before getInstance() returns anything but
 * null. Lookup results land in ipLocaleCallback, which stores a new code and posts it to the
 * listener on callbackHandler. isFetching keeps at most one lookup in flight.
 */
package com.tormerio.nativeads.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.c.iplocale.IpLocaleManager;
import com.tormerio.commons.utils.Logger;

import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance = null;
    private Handler callbackHandler;
    private String countryCode;
    private CountryListener listener;
    private boolean isFetching = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so
     * initialize() must be called on a thread that has one.
     */
    private Handler workHandler = new Handler();
    private IpLocaleManager.CountryCallback ipLocaleCallback = new IpLocaleManager.CountryCallback() {
        @Override
        public void onCountryResult(boolean success, IpLocaleManager fetcher) {
            try {
                if (success) {
                    String fetchedCode = fetcher.getCachedCountry();
                    Logger.debug("HSLog.LocaleManager", "onIPLocaleFetched(), fetched country code = " + fetchedCode);
                    if (!TextUtils.isEmpty(fetchedCode)) {
                        if (!TextUtils.equals(fetchedCode, LocaleManager.this.countryCode)) {
                            LocaleManager.this.countryCode = fetchedCode;
                            // The listener hears only of codes that differ both from the stored
                            // code and from the device locale's country.
                            if (LocaleManager.this.listener != null && !TextUtils.equals(fetchedCode, Locale.getDefault().getCountry().trim())) {
                                // callbackHandler is set together with listener in setListener(),
                                // so it is non-null whenever listener is.
                                LocaleManager.this.callbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocaleManager.this.listener.onCountryChanged(LocaleManager.this.countryCode);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Logger.debug("HSLog.LocaleManager", "onIPLocaleFetched(), failed");
                }
            } finally {
                // Cleared in finally so a failed or throwing lookup still lets
                // requestCountryCode() start a new one.
                LocaleManager.this.isFetching = false;
            }
        }
    };
    private IpLocaleManager ipLocaleFetcher;

    public interface CountryListener {
        void onCountryChanged(String countryCode);
    }

    private LocaleManager(Context context) {
        this.ipLocaleFetcher = new IpLocaleManager(context);
        this.countryCode = this.ipLocaleFetcher.getCachedCountry();
        requestCountryCode();
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LocaleManager(context);
        }
    }

    public static LocaleManager getInstance() {
        return instance;
    }

    public String getCountryCode() {
        String code;
        // Each call retries the lookup while no code is known; until a result arrives the device
        // locale's country is returned.
        requestCountryCode();
        if (TextUtils.isEmpty(this.countryCode)) {
            code = Locale.getDefault().getCountry().trim();
        } else {
            code = this.countryCode;
        }
        return code;
    }

    public void setListener(CountryListener listener, Handler handler) {
        this.listener = listener;
        this.callbackHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    private void requestCountryCode() {
        // A lookup is skipped once any non-empty code is stored, so a known code is never
        // refreshed here.
        if (!this.isFetching && TextUtils.isEmpty(this.countryCode)) {
            this.isFetching = true;
            this.ipLocaleFetcher.fetchCountry(this.ipLocaleCallback, this.workHandler);
        }
    }
}
