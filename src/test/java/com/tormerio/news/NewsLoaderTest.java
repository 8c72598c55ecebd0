package com.tormerio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.StandInClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsLoaderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private static final Set<String> TECH = new HashSet<>(Arrays.asList("t1", "t2", "t3"));

    private StandInServer server;
    private int port;

    /** What the listener heard: [succeeded, page, error, on the main thread]. */
    private Object[] result;

    @Before
    public void startServer() throws Exception {
        // config.ya points libCommons.Domain at the stand-in server
        port = StandInClient.port(HSConfig.getString("", "libCommons", "Domain"));
        server = new StandInServer(port, data.getRoot());
        server.start();
        StandInClient.post(port, "/news", "{\"news\":["
                + article("t1", "tech") + "," + article("t2", "tech") + "," + article("t3", "tech") + ","
                + article("s1", "sports") + "]}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String article(String id, String category) {
        return "{\"news_id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"locale_category\":\"en_us::" + category + "\","
                + "\"imgs\":[{\"url\":\"http://127.0.0.1:8765/files/" + id + ".png\",\"width\":80,\"height\":60}],"
                + "\"source\":{\"name\":\"Stand-in\",\"url\":\"http://127.0.0.1:8765/articles/" + id + "\"},"
                + "\"updated_time\":\"1 hour ago\"}";
    }

    private void load(NewsLoader loader, String category, int pageSize) throws InterruptedException {
        result = null;
        loader.loadNews(category, pageSize, new NewsLoader.NewsLoadListener() {
            @Override
            public void onNewsLoaded(boolean isSucceeded, NewsPage page, HSError error) {
                result = new Object[]{isSucceeded, page, error, Looper.myLooper() == Looper.getMainLooper()};
            }
        }, new Handler(Looper.getMainLooper()));
        long deadline = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("listener not called", result);
    }

    /**
     * The ids of the tech articles the cache gives out in 300 random picks (the cache is written on
     * the loader's worker thread, so the picks wait for a first article).
     */
    private static Set<String> cachedTech(NewsLoader loader) throws InterruptedException {
        Set<String> ids = new HashSet<>();
        long deadline = System.currentTimeMillis() + 5000;
        while (loader.getRandomArticle("tech") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 300; i++) {
            NewsArticle article = loader.getRandomArticle("tech");
            if (article != null) {
                assertEquals("tech", article.getCategory());
                ids.add(article.getId());
            }
        }
        return ids;
    }

    @Test
    public void loadsAPageFromTheServerAndCachesIt() throws Exception {
        NewsLoader loader = new NewsLoader("en_US");
        load(loader, "tech", 2);

        assertTrue((Boolean) result[0]);
        assertTrue("listener runs on the given handler", (Boolean) result[3]);
        NewsPage page = (NewsPage) result[1];
        // the listener gets the page size asked for, in the server's order
        assertEquals(2, page.getArticleCount());
        assertEquals("Title t1", page.getArticles().get(0).getTitle());
        assertEquals("tech", page.getArticles().get(0).getCategory());
        assertEquals("http://127.0.0.1:8765/articles/t1", page.getArticles().get(0).getSourceUrl());
        assertEquals("http://127.0.0.1:8765/files/t1.png", page.getArticles().get(0).getImages().get(0).url);

        // the whole server page is cached, only the category's articles
        assertEquals(TECH, cachedTech(loader));
        assertNull(loader.getRandomArticle("science"));
    }

    @Test
    public void aServerErrorReachesTheListenerAndKeepsTheCache() throws Exception {
        NewsLoader loader = new NewsLoader("en_us");
        load(loader, "tech", 30);
        assertEquals(TECH, cachedTech(loader));

        server.stop();
        load(loader, "tech", 30);
        assertFalse((Boolean) result[0]);
        assertNull(result[1]);
        assertNotNull(result[2]);
        Thread.sleep(200);
        assertEquals(TECH, cachedTech(loader));
    }

    @Test
    public void aLocaleTheServerLacksGivesLocaleNotFound() throws Exception {
        load(new NewsLoader("fr_FR"), "tech", 30);
        assertFalse((Boolean) result[0]);
        assertTrue(result[2] instanceof NewsLoader.LocaleNotFoundException);
        assertEquals(-1001, ((HSError) result[2]).getCode());
    }
}
