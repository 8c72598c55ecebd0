package com.ralrilin.booster.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.news.NewsArticle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsPrefetchTest {

    private static StandInServer server;

    /** Up before the app starts, since the app fetches the news as it starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric keeps statics between tests: the app starting next makes its loader anew, as a
        // new process would
        Field instance = NewsLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File data = Files.createTempDirectory("standin").toFile();
        // the port of config.ya's libCommons.Domain
        server = new StandInServer(8765, data);
        server.start();
        StringBuilder news = new StringBuilder("[");
        // config.ya's Application.News: top, tech, sports, entertainment, science; the server has
        // nothing for entertainment
        String[] categories = {"top", "tech", "sports", "science"};
        for (int i = 0; i < categories.length; i++) {
            news.append(i > 0 ? "," : "").append("{\"news_id\":\"").append(i).append("\",\"title\":\"News ").append(i)
                    .append("\",\"locale_category\":\"en_us::").append(categories[i]).append("\",\"imgs\":[],")
                    .append("\"source\":{\"name\":\"Stand-in\",\"url\":\"http://127.0.0.1:8765/files/").append(i).append(".html\"}}");
        }
        StandInClient.post(8765, "/news", news.append("]").toString());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theAppFetchesFourCategoriesAtStartReplacingOneThatFails() throws Exception {
        Set<String> categories = new HashSet<>();
        long deadline = System.currentTimeMillis() + 10000;
        while (categories.size() < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            categories.clear();
            List<NewsArticle> cached = NewsLoader.getInstance().getCachedNews();
            for (NewsArticle article : cached) {
                categories.add(article.getCategory());
            }
        }
        // entertainment gave no news, so science (the fifth) took its place
        assertEquals(new HashSet<>(java.util.Arrays.asList("top", "tech", "sports", "science")), categories);
    }
}
