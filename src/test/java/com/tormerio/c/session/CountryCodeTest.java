package com.tormerio.c.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The country code: SIM, then network, then the cached IP lookup, then a lookup against the IP-locale server
 * (here a local one, named in the config).
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

    private static final String CACHE_KEY = "hs.app.iplocale.PREF_KEY_IPLOCALE";

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String answer = "{\"meta\":{\"code\":200},\"data\":{\"country_code\":\"BR\"}}";
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();

        // The config as a loaded YAML file would give it.
        Map<String, Object> ipLocale = new java.util.HashMap<>();
        ipLocale.put("IPLocaleServerURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/iplocale");
        ipLocale.put("IPLocaleKey", "test-key");
        Field config = HSConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, Collections.singletonMap("libCommons",
                (Object) Collections.singletonMap("IPLocaleManager", (Object) ipLocale)));

        telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("");
        SessionManager.instance = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void cache(String country) {
        Preferences.getInstance().putString(CACHE_KEY, country);
    }

    private static String cached() {
        return Preferences.getInstance().getString(CACHE_KEY, "");
    }

    @Test
    public void simCountryWinsOverNetworkAndCache() {
        telephony.setSimCountryIso("de");
        telephony.setNetworkCountryIso("fr");
        cache("jp");

        assertEquals("de", SessionManager.getInstance().getCountryCode());
    }

    @Test
    public void networkCountryWhenNoSim() {
        telephony.setNetworkCountryIso("fr");
        cache("jp");

        assertEquals("fr", SessionManager.getInstance().getCountryCode());
    }

    @Test
    public void cachedCountryWhenNoSimOrNetworkAndNoLookup() throws Exception {
        cache("jp");

        assertEquals("jp", SessionManager.getInstance().getCountryCode());
        Thread.sleep(100);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void lookupWhenNothingElseKnowsTheCountry() throws Exception {
        SessionManager manager = SessionManager.getInstance();
        for (int i = 0; i < 250 && !"BR".equals(manager.getCountryCode()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("BR", manager.getCountryCode());
        assertEquals("BR", cached());
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).matches("/iplocale/\\?.*signature=[0-9a-f]{64}.*"));
        assertTrue(requests.get(0), requests.get(0).contains("content=%7B"));
    }

    @Test
    public void failedLookupCachesNothingAndFallsBackToTheLocale() throws Exception {
        answer = "{\"meta\":{\"code\":404}}";
        SessionManager manager = SessionManager.getInstance();
        for (int i = 0; i < 250 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertEquals("", cached());
        assertEquals(java.util.Locale.getDefault().getCountry(), manager.getCountryCode());
    }
}
