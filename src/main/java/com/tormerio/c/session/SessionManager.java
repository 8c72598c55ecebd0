/*
 * Lazily created singleton that resolves a country code for the device. It prefers the SIM
 * country, then the network country, then the IP-based country cached by IpLocaleManager. If none
 * is known it starts a fetch, and it tries again at each diverse session start while the code is
 * still empty. getCountryCode reads telephony again on every call and falls back to the default
 * locale's country when every other source is empty.
 */
package com.tormerio.c.session;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;
import com.tormerio.c.iplocale.IpLocaleManager;

import java.util.Locale;

public class SessionManager {
    public static SessionManager instance;

    private IpLocaleManager ipLocaleManager;
    private TelephonyManager telephonyManager;
    private String countryCode;
    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so fetch
     * callbacks arrive on that thread, which must have a Looper.
     */
    private Handler handler = new Handler();

    private SessionManager() {
        final Context appContext = AppContext.getContext();

        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        ipLocaleManager = new IpLocaleManager(appContext);

        // At start-up the order is telephony, then the cached IP country; a network fetch starts
        // only when both are empty.
        countryCode = readSimCountry();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = ipLocaleManager.getCachedCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            ipLocaleManager.fetchCountry(countryListener, handler);
        }

        // Diverse session start events arrive on the main thread, since EventBus.broadcast
        // dispatches there.
        EventBus.subscribe("hs.diverse.session.SESSION_START", sessionListener);
    }

    /**
     * synchronized ensures only one instance is built when several threads reach first access
     * together.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void refresh() {
    }

    private String readSimCountry() {
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                // The value is trimmed before it is returned, so " us " becomes "us"; the network
                // country is used only when the SIM country is empty.
                return telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                return telephonyManager.getNetworkCountryIso().trim();
            }
        }
        return "";
    }

    private IpLocaleManager.CountryCallback countryListener = new IpLocaleManager.CountryCallback() {
        @Override
        public void onCountryResult(boolean succeeded, IpLocaleManager manager) {
            if (succeeded) {
                String localCountryCode = manager.getCachedCountry();
                // The result is read back from the cache rather than passed in, and an empty
                // cached value never replaces a known code.
                if (!TextUtils.isEmpty(localCountryCode) && !TextUtils.equals(localCountryCode, countryCode)) {
                    countryCode = localCountryCode;
                }
            }
        }
    };

    private EventListener sessionListener = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            if ("hs.diverse.session.SESSION_START".equals(eventName)) {
                if (TextUtils.isEmpty(countryCode)) {
                    // The IP lookup is retried only while no code is known; once any source has
                    // filled countryCode, session starts no longer fetch.
                    ipLocaleManager.fetchCountry(countryListener, handler);
                }
            }
        }
    };

    public String getCountryCode() {
        String simCountry = readSimCountry();
        if (!TextUtils.isEmpty(simCountry)) {
            // A SIM or network country found now replaces whatever code the field held, including
            // one that came from the IP lookup.
            countryCode = simCountry;
        }

        // With no telephony, cached or fetched code, the default locale's country is returned
        // without being stored, so a device set to the en_US locale gets "US".
        return TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry().trim() : countryCode;
    }
}
