package com.tormerio.commons.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.commons.utils.HSError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSHttpConnectionTest {

    private HttpServer server;
    private String baseUrl;
    /** "METHOD uri body" of each request the server got. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                synchronized (received) {
                    received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                }
                boolean error = exchange.getRequestURI().getPath().equals("/error");
                byte[] answer = (error ? "{\"meta\":{\"code\":500}}" : "{\"meta\":{\"code\":200},\"data\":\"hello\"}")
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(error ? 500 : 200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records which callback ran, and on which thread. */
    private static class Recorder implements HSHttpConnection.OnConnectionFinishedListener {
        HSHttpConnection finished;
        HSError failed;
        Thread thread;

        @Override
        public void onConnectionFinished(HSHttpConnection connection) {
            finished = connection;
            thread = Thread.currentThread();
        }

        @Override
        public void onConnectionFailed(HSHttpConnection connection, HSError error) {
            failed = error;
            thread = Thread.currentThread();
        }
    }

    private static void waitFor(Recorder recorder) throws InterruptedException {
        for (int i = 0; i < 250 && recorder.thread == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getSendsParamsAndReadsTheBody() {
        HSHttpConnection connection = new HSHttpConnection(baseUrl + "/get", HttpRequest.HttpMethod.GET);
        connection.addParam("country", "a b&c");
        Recorder recorder = new Recorder();
        connection.setConnectionFinishedListener(recorder);

        connection.startSync();

        assertEquals("GET /get?country=a+b%26c ", received.get(0));
        assertTrue(connection.isSuccessful());
        assertEquals(200, connection.getResponseCode());
        assertEquals("hello", connection.getResponseJson().optString("data"));
        assertNull(connection.getError());
        assertEquals(connection, recorder.finished);
    }

    @Test
    public void errorStatusFinishesUnsuccessfullyOnTheMainThread() throws Exception {
        JSONObject body = new JSONObject().put("locale", "en_us");
        HSHttpConnection connection = new HSJsonConnection(baseUrl + "/error", HttpRequest.HttpMethod.POST, body);
        Recorder recorder = new Recorder();
        connection.setConnectionFinishedListener(recorder);

        connection.startAsync();
        waitFor(recorder);

        assertEquals("POST /error {\"locale\":\"en_us\"}", received.get(0));
        assertEquals(connection, recorder.finished);
        assertEquals(Looper.getMainLooper().getThread(), recorder.thread);
        assertFalse(connection.isSuccessful());
        assertEquals(500, connection.getResponseCode());
        assertEquals(500, connection.getError().getCode());
        assertEquals(500, connection.getResponseJson().optJSONObject("meta").optInt("code"));
    }

    @Test
    public void noServerFails() throws Exception {
        server.stop(0);
        HSHttpConnection connection = new ApiConnection(baseUrl + "/get", HttpRequest.HttpMethod.GET, new JSONObject());
        Recorder recorder = new Recorder();
        connection.setConnectionFinishedListener(recorder);

        connection.startSync();

        assertNull(recorder.finished);
        assertNotNull(recorder.failed);
        assertFalse(connection.isSuccessful());
    }

    @Test
    public void cancelledRequestReportsNothing() throws Exception {
        HSHttpConnection connection = new HSHttpConnection(baseUrl + "/get");
        Recorder recorder = new Recorder();
        connection.setConnectionFinishedListener(recorder);

        connection.startAsync();
        connection.cancel();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(recorder.thread);
    }
}
