package com.tormerio.affiliateads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.affiliateads.AdPosionUI.AdPositionView;
import com.tormerio.affiliateads.UI.AffiliateImageView;
import com.tormerio.affiliateads.image.CacheFiles;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AffiliateAdsActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StandInServer server;
    private int port;
    private ActivityController<AffiliateAdsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // config.ya points each S2C vendor at the stand-in server
        port = StandInClient.port(HSConfig.getString("", "s2cAdsItem", "AppnextWall", "url"));
        server = new StandInServer(port, data.getRoot());
        server.start();
        // as MBApplication does at start: with the "ihs" wall this readies the session and image cache
        AdFactory.getInstance().preloadAds(AppContext.getContext().getPackageName());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private void storeAppnextOffers(int count) throws Exception {
        StringBuilder offers = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            offers.append(i > 1 ? "," : "").append("{\"title\":\"App ").append(i).append("\",\"desc\":\"An app\",")
                    .append("\"urlImg\":\"http://127.0.0.1:").append(port).append("/files/icon").append(i).append(".png\",")
                    .append("\"urlImgWide\":\"http://127.0.0.1:").append(port).append("/files/image").append(i).append(".png\",")
                    .append("\"urlApp\":\"http://127.0.0.1:").append(port).append("/click/").append(i).append("\",")
                    .append("\"storeRating\":\"4.5\",\"androidPackage\":\"com.example.app").append(i).append("\",")
                    .append("\"categories\":\"Tools\",\"revenueType\":\"cpi\",\"revenueRate\":0.5}");
        }
        StandInClient.post(port, "/offers/appnext", offers.append("]").toString());
    }

    /** Opens the wall and runs it until the view with the given id shows or is gone. */
    private AffiliateAdsActivity openWallUntil(int viewId, int visibility) throws InterruptedException {
        controller = Robolectric.buildActivity(AffiliateAdsActivity.class).setup();
        AffiliateAdsActivity activity = controller.get();
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.findViewById(viewId).getVisibility() != visibility && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(visibility, activity.findViewById(viewId).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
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

    private static List<AdPositionView> shownOffers(AffiliateAdsActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        List<AdPositionView> found = new ArrayList<>();
        collect(list, found);
        return found;
    }

    private static String title(AdPositionView view) {
        return ((TextView) view.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsOneVendorsOffersAsRows() throws Exception {
        storeAppnextOffers(6);
        AffiliateAdsActivity activity = openWallUntil(R.id.progress, View.GONE);

        // 6 offers: rows 1 / 2 / 1 / 2, positions 1 to 6 in the order the server gave them (the
        // first rows fill the screen)
        List<AdPositionView> shown = shownOffers(activity);
        assertTrue("offers shown: " + shown.size(), shown.size() >= 3);
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(i + 1, shown.get(i).getAdPosition());
            assertEquals("App " + (i + 1), title(shown.get(i)));
        }
        assertEquals("4.5", ((TextView) shown.get(0).findViewById(R.id.star)).getText().toString());
        // a half-width tile gives its title most of its width
        assertTrue(shown.get(1).findViewById(R.id.title).getWidth() > shown.get(1).getWidth() / 2);
        assertEquals(View.GONE, activity.findViewById(R.id.failed_hint).getVisibility());
    }

    @Test
    public void tappingAnOfferOpensItsClickUrl() throws Exception {
        storeAppnextOffers(4);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + port + "/click/1"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(AppContext.getContext().getPackageManager()).addResolveInfoForIntent(view, browser);
        AffiliateAdsActivity activity = openWallUntil(R.id.progress, View.GONE);

        shownOffers(activity).get(0).findViewById(R.id.install).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void offerImagesAreDownloadedIntoTheCacheAndShown() throws Exception {
        storeAppnextOffers(4);
        // a 1x1 PNG as the first offer's wide image
        byte[] png = Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        String url = "http://127.0.0.1:" + port + "/files/image1.png";
        HttpURLConnection upload = (HttpURLConnection) new URL(url).openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.getOutputStream().write(png);
        assertEquals(200, upload.getResponseCode());
        AffiliateAdsActivity activity = openWallUntil(R.id.progress, View.GONE);

        AffiliateImageView image = (AffiliateImageView) shownOffers(activity).get(0).findViewById(R.id.image);
        long deadline = System.currentTimeMillis() + 10000;
        while (image.getCurrentBitmap() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(image.getCurrentBitmap());
        // downloaded into the cache file named by the URL
        assertTrue(new File(CacheFiles.getCacheFilePath(url)).isFile());
    }

    @Test
    public void withNoOffersItShowsItsFailureText() throws Exception {
        // every vendor answers, none with offers
        AffiliateAdsActivity activity = openWallUntil(R.id.failed_hint, View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(shownOffers(activity).isEmpty());
    }
}
