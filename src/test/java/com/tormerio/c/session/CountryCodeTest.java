package com.tormerio.c.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.StandInClient;
import standin.StandInServer;

/**
 * The country code: SIM, then network, then the cached IP lookup, then a lookup against the IP-locale server
 * (the stand-in server, at the address and with the key that config.ya gives).
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

    private static final String CACHE_KEY = "hs.app.iplocale.PREF_KEY_IPLOCALE";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StandInServer server;
    private int port;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        port = StandInClient.port(HSConfig.getString("", "libCommons", "IPLocaleManager", "IPLocaleServerURL"));
        server = new StandInServer(port, data.getRoot());
        server.start();

        telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("");
        SessionManager.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server learns a signing key and the country of this machine's address. */
    private void feed(String key) throws Exception {
        StandInClient.post(port, "/iplocale", "{\"key\":\"" + key + "\",\"countries\":{\"127.0.0.1\":\"BR\"}}");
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
    public void cachedCountryWhenNoSimOrNetwork() {
        cache("jp");

        assertEquals("jp", SessionManager.getInstance().getCountryCode());
    }

    @Test
    public void lookupWhenNothingElseKnowsTheCountry() throws Exception {
        feed(HSConfig.getString("", "libCommons", "IPLocaleManager", "IPLocaleKey"));
        SessionManager manager = SessionManager.getInstance();
        for (int i = 0; i < 250 && !"BR".equals(manager.getCountryCode()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("BR", manager.getCountryCode());
        assertEquals("BR", cached());
    }

    @Test
    public void badSignatureCachesNothingAndFallsBackToTheLocale() throws Exception {
        feed("another-key");
        SessionManager manager = SessionManager.getInstance();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", cached());
        assertEquals(java.util.Locale.getDefault().getCountry(), manager.getCountryCode());
    }
}
