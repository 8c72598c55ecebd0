package com.tormerio.affiliateads.S2CAds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.affiliateads.AdFactory;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class S2CAdProcessorTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StandInServer server;
    private int port;
    private Object result;

    @Before
    public void setUp() throws Exception {
        port = StandInClient.port(HSConfig.getString("", "s2cAdsItem", "PubnativeWall", "url"));
        server = new StandInServer(port, data.getRoot());
        server.start();
        // as MBApplication does at start (the processors ask the session for the country)
        AdFactory.getInstance().preloadAds(AppContext.getContext().getPackageName());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<S2CAd> load(String configName, int count) throws InterruptedException {
        result = null;
        S2CAdProcessor.getProcessor(configName).loadAds(count, new S2CAdProcessor.LoadAdsListener() {
            @Override
            public void onLoadFinished(List<S2CAd> adList) {
                result = adList;
            }

            @Override
            public void onLoadFailed(HSError hsError) {
                result = hsError;
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("listener not called", result);
        return (List<S2CAd>) result;
    }

    private static String pubnativeOffer(int i) {
        return "{\"title\":\"Pub " + i + "\",\"description\":\"A game\",\"icon_url\":\"http://127.0.0.1:8765/files/p" + i + ".png\","
                + "\"banner_url\":\"http://127.0.0.1:8765/files/pb" + i + ".png\",\"click_url\":\"http://127.0.0.1:8765/click/p" + i + "\","
                + "\"revenue_model\":\"cpa\",\"points\":3,"
                + "\"app_details\":{\"store_rating\":4.0,\"store_id\":\"com.example.pub" + i + "\",\"category\":\"Games\"},"
                + "\"beacons\":[{\"type\":\"impression\",\"url\":\"http://127.0.0.1:8765/impression/p" + i + "\"}]}";
    }

    @Test
    public void offersComeFromTheStandInServerInEachVendorsFormat() throws Exception {
        StandInClient.post(port, "/offers/pubnative", "[" + pubnativeOffer(1) + "," + pubnativeOffer(2) + "," + pubnativeOffer(3) + "]");
        StandInClient.post(port, "/offers/appcoach", "[{\"name\":\"Coach 1\",\"pkgName\":\"com.example.coach1\","
                + "\"description\":\"A tool\",\"icon_url\":\"http://127.0.0.1:8765/files/c1.png\","
                + "\"image_url\":\"http://127.0.0.1:8765/files/cb1.png\",\"click_url\":\"http://127.0.0.1:8765/click/c1\","
                + "\"bid_type\":\"cpc\",\"price\":0.2}]");

        // Pubnative: a GET asking for ad_count offers
        List<S2CAd> pubnative = load("PubnativeWall", 2);
        assertEquals(2, pubnative.size());
        S2CAd first = pubnative.get(0);
        assertEquals(S2CAdVendor.PUBNATIVE, first.getVendor());
        assertEquals("Pub 1", first.getTitle());
        assertEquals("com.example.pub1", first.getPackageName());
        assertEquals("http://127.0.0.1:8765/click/p1", first.getClickUrl());

        // Appcoach: a JSON POST, answered under ads.ad
        List<S2CAd> appcoach = load("AppcoachWall", 20);
        assertEquals(1, appcoach.size());
        assertEquals(S2CAdVendor.APPCOACH, appcoach.get(0).getVendor());
        assertEquals("Coach 1", appcoach.get(0).getTitle());
        assertEquals("com.example.coach1", appcoach.get(0).getPackageName());
    }

    @Test
    public void aVendorWithoutAKnownAdTypeHasNoProcessor() {
        assertNull(S2CAdProcessor.getProcessor("NoSuchWall"));
    }
}
