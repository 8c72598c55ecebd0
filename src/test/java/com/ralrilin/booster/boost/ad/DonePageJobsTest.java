package com.ralrilin.booster.boost.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.NewsLoader;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.utils.ClickUtils;
import com.tormerio.affiliateads.AffiliateAdsActivity;
import com.tormerio.affiliateads.AdPosionUI.AdPositionView;
import com.tormerio.affiliateads.view.HeaderAdsView;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Event;
import com.tormerio.nativeads.base.NativeAdFactory;
import com.tormerio.nativeads.pool.manager.PoolManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdOffers;
import standin.StandInClient;
import standin.StandInServer;

/** The done page's ads and news, the in-app browser and the ad wall, run from the home page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DonePageJobsTest {

    private static StandInServer server;
    private static String base;
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, Files.createTempDirectory("standin").toFile());
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        StringBuilder news = new StringBuilder("[");
        String[] categories = {"top", "tech", "sports", "science"};
        for (int i = 0; i < 8; i++) {
            // the hint takes a "top" article: those titles run past 40 characters
            String title = "News " + i + (i % 4 == 0 ? " with a title that runs past forty characters" : "");
            news.append(i > 0 ? "," : "").append("{\"news_id\":\"").append(i).append("\",\"title\":\"").append(title)
                    .append("\",\"locale_category\":\"en_us::").append(categories[i % 4]).append("\",\"imgs\":[],")
                    .append("\"source\":{\"name\":\"Stand-in\",\"url\":\"").append(base).append("/files/").append(i).append(".html\"}}");
        }
        StandInClient.post(server.getPort(), "/news", news.append("]").toString());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app starts here (lazily): its config, once read, points at this test's server. */
    @Before
    public void setUp() {
        // singletons outlive a test's app: the next start makes them anew, as a new process would
        ReflectionHelpers.setStaticField(NewsLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(NativeAdFactory.class, "instance", null);
        EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", pointConfigAtServer);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
    }

    private final EventListener pointConfigAtServer = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            Map<String, Object> config = ReflectionHelpers.getStaticField(HSConfig.class, "config");
            ((Map<String, Object>) config.get("libCommons")).put("Domain", base);
            for (Object item : ((Map<String, Object>) config.get("s2cAdsItem")).values()) {
                Map<String, Object> vendor = (Map<String, Object>) item;
                vendor.put("url", ((String) vendor.get("url")).replace("http://127.0.0.1:8765", base));
            }
        }
    };

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        EventBus.unsubscribe(pointConfigAtServer);
        // this app's ad pools would wake on the next test's session and take its offers
        Map<String, PoolManager> headerPools = ReflectionHelpers.getStaticField(HeaderAdsView.class, "pools");
        List<PoolManager> pools = new ArrayList<>(headerPools.values());
        pools.add(((MBApplication) RuntimeEnvironment.getApplication()).adPool);
        for (PoolManager pool : pools) {
            EventBus.unsubscribe(ReflectionHelpers.getField(ReflectionHelpers.getField(pool, "pool"), "eventListener"));
        }
        headerPools.clear();
        System.clearProperty(AdOffers.PROPERTY);
    }

    private void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        run(2000);
    }

    /** Lets the main looper's clock and the worker threads run for the given time. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private View donePage() {
        home.findViewById(R.id.layout_btn_boost).performClick();
        for (int t = 0; t < 60000 && !(home.getCurrentFragment() instanceof DoneFragment); t += 500) {
            run(500);
        }
        assertTrue("on " + home.getCurrentFragment(), home.getCurrentFragment() instanceof DoneFragment);
        run(1000);
        return home.getCurrentFragment().getView();
    }

    /** Writes the offers file for one network's stand-in, each offer with its own icon and image. */
    private static void writeOffers(String network, boolean withBody, String... titles) throws Exception {
        // a 1x1 PNG
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < titles.length; i++) {
            upload("icon" + i + ".png", png);
            upload("image" + i + ".png", png);
            json.append(i == 0 ? "" : ",").append("{\"network\":\"").append(network).append("\",\"title\":\"").append(titles[i])
                    .append("\",\"body\":\"").append(withBody ? titles[i] + " body" : "").append("\",\"callToAction\":\"Install\",")
                    .append("\"iconUrl\":\"").append(base).append("/files/icon").append(i).append(".png\",\"imageUrl\":\"")
                    .append(base).append("/files/image").append(i).append(".png\",\"clickUrl\":\"").append(base)
                    .append("/click/").append(i).append("\"}");
        }
        File file = File.createTempFile("offers", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.append("]").toString().getBytes("UTF-8"));
        }
        System.setProperty(AdOffers.PROPERTY, file.getPath());
    }

    private static void upload(String name, byte[] data) throws Exception {
        HttpURLConnection upload = (HttpURLConnection) new URL(base + "/files/" + name).openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.getOutputStream().write(data);
        assertEquals(200, upload.getResponseCode());
    }

    /** A tap on a view the ad left unclickable lands on the nearest clickable view holding it. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void donePageShowsTheFirstAdAtTheTopAndTheSecondFurtherDown() throws Exception {
        writeOffers("facebook", true, "First ad", "Second ad");
        start();
        View page = donePage();

        View first = page.findViewById(R.id.ad_card_1);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("First ad", text(first, R.id.ad_title));
        assertEquals("First ad body", text(first, R.id.ad_body));
        assertEquals("Install", text(first, R.id.ad_call_to_action));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ad_icon).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ad_cover_img).getVisibility());
        assertEquals("Second ad", text(page.findViewById(R.id.module_fragment), R.id.ad_title));

        tap(first.findViewById(R.id.ad_call_to_action));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(base + "/click/0", opened.getDataString());
    }

    @Test
    public void withNoFillTheDonePageShowsItsOtherCards() {
        start();
        View page = donePage();
        assertEquals(View.GONE, page.findViewById(R.id.ad_card_1).getVisibility());
        assertNotEquals(0, ((ViewGroup) page.findViewById(R.id.device_fragment)).getChildCount());
    }

    @Test
    public void anAdmobAdWithoutBodyTakesTheNoBodyLayoutAndALoneAdLeavesNoSecondCard() throws Exception {
        writeOffers("admob", false, "Only ad");
        start();
        View page = donePage();

        View first = page.findViewById(R.id.ad_card_1);
        assertEquals("Only ad", text(first, R.id.ad_title));
        assertEquals(View.GONE, first.findViewById(R.id.layout_has_body).getVisibility());
        assertEquals("Install", text(first, R.id.no_body_ad_call_to_action));
        assertNull(page.findViewById(R.id.module_fragment).findViewById(R.id.ad_title));
    }

    @Test
    public void newsCardShowsCachedArticlesAndOpensThemInTheBrowser() {
        start();
        View page = donePage();
        View card = page.findViewById(R.id.news_fragment);
        EditText hint = (EditText) card.findViewById(R.id.sv);
        // a title over 40 characters is cut to 40 and "..."
        assertTrue(hint.getHint().toString().matches("News \\d with a title that runs past forty\\.\\.\\."));
        ListView list = (ListView) card.findViewById(R.id.lv_news);
        assertEquals(3, list.getAdapter().getCount());

        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            card.findViewById(R.id.iv_refresh).performClick();
            seen.add(hint.getHint().toString());
        }
        assertTrue(seen.toString(), seen.stream().distinct().count() > 1);

        hint.performClick();
        run(500);
        assertTrue(home.getCurrentFragment() instanceof WebBrowserFragment);
        WebView web = (WebView) home.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base + "/files/"));
        shadowOf(web).setCanGoBack(true);
        home.onBackPressed();
        run(300);
        assertTrue(home.getCurrentFragment() instanceof WebBrowserFragment);
        shadowOf(web).setCanGoBack(false);
        home.onBackPressed();
        run(300);
        assertFalse(home.getCurrentFragment() instanceof WebBrowserFragment);
    }

    @Test
    public void wallButtonOpensTheAdWallWithOffersFromTheServer() throws Exception {
        StringBuilder offers = new StringBuilder("[");
        for (int i = 1; i <= 4; i++) {
            offers.append(i > 1 ? "," : "").append("{\"title\":\"App ").append(i).append("\",\"desc\":\"An app\",")
                    .append("\"urlImg\":\"").append(base).append("/files/i.png\",\"urlImgWide\":\"").append(base)
                    .append("/files/w.png\",\"urlApp\":\"").append(base).append("/click/").append(i)
                    .append("\",\"storeRating\":\"4.5\",\"androidPackage\":\"com.example.app").append(i)
                    .append("\",\"categories\":\"Tools\",\"revenueType\":\"cpi\",\"revenueRate\":0.5}");
        }
        StandInClient.post(server.getPort(), "/offers/appnext", offers.append("]").toString());
        writeOffers("facebook", true, "Header ad");
        start();
        run(3000);

        ((ViewGroup) home.findViewById(R.id.layout_affiliatead_button)).getChildAt(0).performClick();
        Intent wall = shadowOf(home).getNextStartedActivity();
        assertEquals(AffiliateAdsActivity.class.getName(), wall.getComponent().getClassName());
        AffiliateAdsActivity activity = Robolectric.buildActivity(AffiliateAdsActivity.class, wall).setup().get();
        for (int t = 0; t < 10000 && activity.findViewById(R.id.progress).getVisibility() != View.GONE; t += 100) {
            run(100);
        }
        List<AdPositionView> shown = new ArrayList<>();
        collect(activity.findViewById(R.id.recyclerview), shown);
        assertFalse(shown.isEmpty());
        assertEquals("App 1", text(shown.get(0), R.id.title));
        // the header pages the pool's ads of config's libAffiliateAds.nativeAds
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    private static void collect(View view, List<AdPositionView> found) {
        if (view instanceof AdPositionView) {
            found.add((AdPositionView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
