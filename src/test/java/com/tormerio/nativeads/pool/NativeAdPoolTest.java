package com.tormerio.nativeads.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.LocaleManager;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.BaseNativeAd.AdVendor;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.base.api.NativeAdContainerView;
import com.tormerio.nativeads.base.api.NativeAdFactory;
import com.tormerio.nativeads.base.api.NativeAdListener;
import com.tormerio.nativeads.pool.facebook.FacebookPool;
import com.tormerio.nativeads.pool.manager.PoolListener;
import com.tormerio.nativeads.pool.manager.PoolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.AdOffers;

/**
 * The pool of placement BoostDone1 as config.ya sets it (facebook at cpm 2, admob at cpm 1, two ads
 * each, at least two kept), on the stand-in SDKs fed by an offers file whose images a loopback server
 * serves. The pools are manual ones: session pools left by other tests (MBApplication builds one) would
 * wake on a session start and share the offers and the per-vendor request limit.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdPoolTest {

    private HttpServer imageServer;
    private Context context;
    private PoolManager pool;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The factory is a process-wide singleton: its request limiters (4 a minute per vendor)
        // would carry one test's requests into the next.
        Field instance = com.tormerio.nativeads.base.NativeAdFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imageServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        imageServer.start();
    }

    @After
    public void tearDown() {
        if (pool != null) {
            pool.release();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.clearProperty(AdOffers.PROPERTY);
        imageServer.stop(0);
    }

    /** Writes the offers file: pairs of network and title. */
    private void writeOffers(String... networkAndTitle) throws Exception {
        String base = "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/";
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < networkAndTitle.length; i += 2) {
            String title = networkAndTitle[i + 1];
            json.append(i == 0 ? "" : ",").append("{\"network\":\"").append(networkAndTitle[i])
                    .append("\",\"title\":\"").append(title).append("\",\"body\":\"").append(title).append(" body\"")
                    .append(",\"callToAction\":\"Install\",\"iconUrl\":\"").append(base).append(title).append("/icon.png\"")
                    .append(",\"imageUrl\":\"").append(base).append(title).append("/image.png\"")
                    .append(",\"clickUrl\":\"http://127.0.0.1/click/").append(title).append("\"}");
        }
        File file = File.createTempFile("offers", ".json");
        OutputStream out = new FileOutputStream(file);
        out.write(json.append("]").toString().getBytes("UTF-8"));
        out.close();
        System.setProperty(AdOffers.PROPERTY, file.getPath());
    }

    /** Runs the main looper until the condition holds (downloads run on the factory's threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits for the given number of count notifications (one per ad loaded, one per ad expiring). */
    private static int awaitCounts(final List<Integer> counts, final int notifications) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return counts.size() >= notifications;
            }
        });
        return counts.get(counts.size() - 1);
    }

    @Test
    public void poolFillsFromOffersHandsOutByCpmAndReplacesExpiredAds() throws Exception {
        writeOffers("facebook", "fb1", "facebook", "fb2", "facebook", "fb3", "facebook", "fb4",
                "admob", "ad1", "admob", "ad2", "admob", "ad3", "admob", "ad4");
        pool = new PoolManager("BoostDone1", "BoostDone1", PoolManager.PoolType.MANUAL_POOL,
                new DisplayOptions(true, true));
        final List<Integer> counts = new ArrayList<>();
        final List<BaseNativeAd> expired = new ArrayList<>();
        pool.addListener(new PoolListener() {
            @Override
            public void onAdCountChanged(int newCount) {
                counts.add(newCount);
            }

            @Override
            public void onAdExpired(BaseNativeAd ad) {
                expired.add(ad);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not started, no ads", counts.isEmpty());

        pool.load();
        assertEquals(4, awaitCounts(counts, 4));

        // 100 s before their hour is up the ads are dropped and the pool loads new ones.
        counts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3500));
        assertEquals(4, expired.size());
        assertEquals(4, awaitCounts(counts, 8));

        List<BaseNativeAd> ads = pool.getAds(3);
        assertEquals(Arrays.asList(AdVendor.FACEBOOK, AdVendor.FACEBOOK, AdVendor.ADMOB),
                Arrays.asList(ads.get(0).getVendor(), ads.get(1).getVendor(), ads.get(2).getVendor()));
        assertEquals(new HashSet<>(Arrays.asList("fb3", "fb4")),
                new HashSet<>(Arrays.asList(ads.get(0).getTitle(), ads.get(1).getTitle())));
        assertFalse(expired.contains(ads.get(0)) || expired.contains(ads.get(2)));
        assertTrue(ads.get(0).getAdId().startsWith("file:"));
        assertEquals("handed-out ads leave the pool", 1, pool.getAds(10).size());
    }

    @Test
    public void withNoFillThePoolStaysEmpty() throws Exception {
        pool = new PoolManager("BoostDone1", "BoostDone1", PoolManager.PoolType.MANUAL_POOL,
                new DisplayOptions(true, true));
        pool.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pool.getAds(1).isEmpty());
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(log, log.contains("ADNative_Request_FACEBOOK_Failure"));
        assertTrue(log, log.contains("Supply=0"));
    }

    @Test
    public void registeredAdFillsItsContainerAndHearsTheClick() throws Exception {
        writeOffers("facebook", "fb1");
        BaseNativeAd ad = NativeAdFactory.getInstance().createNativeAd(context, AdVendor.FACEBOOK, 2f,
                "NativeAdProcessor", new AdMediaConfig(new DisplayOptions(true, true)), "placement");
        final List<String> events = new ArrayList<>();
        ad.addListener(new NativeAdListener() {
            @Override
            public void onNativeAdExpired(BaseNativeAd baseNativeAd) {
                events.add("expired");
            }

            @Override
            public void onNativeAdLoadFailed(BaseNativeAd baseNativeAd, int error, String msg) {
                events.add("failed " + error);
            }

            @Override
            public void onNativeAdWillExpire(BaseNativeAd baseNativeAd) {
                events.add("will expire");
            }

            @Override
            public void onNativeAdClicked(BaseNativeAd baseNativeAd) {
                events.add("clicked");
            }

            @Override
            public void onNativeAdLoadSucceed(BaseNativeAd baseNativeAd) {
                events.add("loaded");
            }
        });
        assertTrue(ad.loadAd());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals(Arrays.asList("loaded"), events);

        LinearLayout card = new LinearLayout(context);
        TextView title = new TextView(context);
        TextView body = new TextView(context);
        Button action = new Button(context);
        ImageView icon = new ImageView(context);
        card.addView(title);
        card.addView(body);
        card.addView(action);
        card.addView(icon);
        NativeAdContainerView container = NativeAdFactory.getInstance().createContainerView(context, card);
        container.setAdTitleView(title);
        container.setAdBodyView(body);
        container.setAdActionView(action);
        container.setAdIconView(icon);
        ad.registerView(context, container);

        assertEquals("fb1", title.getText().toString());
        assertEquals("fb1 body", body.getText().toString());
        assertEquals("Install", action.getText().toString());
        assertNotNull(icon.getDrawable());

        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "clicked"), events);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/click/fb1", browser.getDataString());
    }

    @Test
    public void requestLimiterRefusesPastItsCapacityForAMinute() {
        AdRequestLimiter limiter = new AdRequestLimiter(2, AdVendor.FACEBOOK);
        limiter.recordRequest();
        assertTrue(limiter.canFetch());
        limiter.recordRequest();
        assertFalse(limiter.canFetch());
        limiter.setCapacity(3);
        assertTrue(limiter.canFetch());
    }

    @Test
    public void processorTakesCpmByCountryThenOthersAndMatchesOnlyItsSource() {
        LocaleManager.initialize(context);
        String country = LocaleManager.getInstance().getCountryCode();
        FacebookPool processor = new FacebookPool(context, null, new AdMediaConfig(null), "BoostDone1");

        Map<String, Object> cpmInfo = new HashMap<>();
        cpmInfo.put(country.toLowerCase(), map("cpm", 5.0));
        cpmInfo.put("Others", map("cpm", 1.5));
        processor.updateConfig(map("adType", "facebook", "id1", "p1", "count", 3, "cpmInfo", cpmInfo));
        assertEquals(5f, processor.getCpm(), 0f);
        assertEquals(3, processor.getMaxAdCount());

        cpmInfo.remove(country.toLowerCase());
        processor.updateConfig(map("adType", "facebook", "id1", "p1", "cpmInfo", cpmInfo));
        assertEquals(1.5f, processor.getCpm(), 0f);
        assertEquals(2, processor.getMaxAdCount());

        processor.updateConfig(map("adType", "facebook", "id1", "p1"));
        assertEquals(1f, processor.getCpm(), 0f);

        assertTrue(processor.applyConfig(map("adType", " Facebook ", "id1", "p1")));
        assertFalse(processor.applyConfig(map("adType", "facebook", "id1", "p2")));
        assertFalse(processor.applyConfig(map("adType", "admob", "id1", "p1")));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
