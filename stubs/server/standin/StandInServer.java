package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers the app talks to (not part of the app): the news server, the S2C offer
 * servers of Appnext, Pubnative and Appcoach, and the IP-locale server, on 127.0.0.1. It keeps what
 * it is given in a data folder of JSON files and answers each query by filtering that data; with
 * nothing stored it has nothing to give.
 * <p>
 * Storing:
 * <ul>
 * <li>{@code POST /news} a news article, a JSON array of them, or {@code {"news":[...]}}; each goes to
 * {@code news/<locale>.json} by the locale of its "locale_category" ("en_us::tech"), replacing an
 * article with the same "news_id".</li>
 * <li>{@code POST /offers/<vendor>} (appnext, pubnative, appcoach) an offer in the vendor's own format,
 * or a JSON array of them; appended to {@code offers/<vendor>.json}.</li>
 * <li>{@code POST /files/<name>} any bytes (an icon, an image); {@code GET /files/<name>} gives them
 * back.</li>
 * <li>{@code POST /iplocale} {"key":"...","countries":{"<address>":"<country>"}}: the IP-locale
 * signing key and countries by caller address, kept in {@code iplocale.json} (the key replaced,
 * the countries merged).</li>
 * </ul>
 * Queries, in the formats the app parses:
 * <ul>
 * <li>{@code POST .../news/query} {"locale","category"[,"max_news_id","count"]}: the locale's
 * articles of that category in stored order, from after max_news_id, "count" (default 20) a page,
 * with "next_id" while more follow; a locale with no article at all answers LocaleNotFound.</li>
 * <li>{@code GET /appnext/...?cnt=N}: {"apps":[...]}; {@code GET /pubnative/...?ad_count=N}:
 * {"status":"ok","ads":[...]}; {@code POST /appcoach/...} with impression[0].ads = N:
 * {"ads":{"ad":[...]}}: the first N stored offers of the vendor.</li>
 * <li>{@code GET /iplocale/?content=...&signature=...}: when the signature is the HMAC-SHA256 of
 * content (lowercase hex) under the stored key, {"meta":{"code":200},"data":{"country_code"}} with
 * the country stored for the caller's address; else a non-200 meta code.</li>
 * </ul>
 * Start: {@code java standin.StandInServer [port] [data folder]} (defaults 8765 and target/standin-data).
 */
public class StandInServer {

    private final File dataDir;
    private final HttpServer server;

    public StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JsonSyntaxException | IllegalStateException | ClassCastException e) {
                    send(exchange, 400, error(400, "BadRequest", String.valueOf(e.getMessage())));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "target/standin-data");
        StandInServer server = new StandInServer(port, data);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + ", data in " + data.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.replaceFirst("^/", "").split("/");
        String first = segments[0];
        if (method.equals("POST") && path.equals("/news")) {
            send(exchange, 200, storeNews(readBody(exchange)));
        } else if (method.equals("POST") && path.endsWith("/news/query")) {
            send(exchange, 200, queryNews(readBody(exchange)));
        } else if (method.equals("POST") && first.equals("offers") && segments.length == 2) {
            send(exchange, 200, storeOffers(segments[1], readBody(exchange)));
        } else if (first.equals("files") && segments.length == 2) {
            File file = new File(new File(dataDir, "files"), segments[1]);
            if (method.equals("POST")) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), readBytes(exchange.getRequestBody()));
                send(exchange, 200, "{}");
            } else if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                send(exchange, 404, "{}");
            }
        } else if (method.equals("GET") && first.equals("appnext")) {
            JsonObject answer = new JsonObject();
            answer.add("apps", firstOffers("appnext", intParam(exchange, "cnt", 20)));
            send(exchange, 200, answer.toString());
        } else if (method.equals("GET") && first.equals("pubnative")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            answer.add("ads", firstOffers("pubnative", intParam(exchange, "ad_count", 20)));
            send(exchange, 200, answer.toString());
        } else if (method.equals("POST") && first.equals("appcoach")) {
            JsonObject request = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
            int count = request.getAsJsonArray("impression").get(0).getAsJsonObject().get("ads").getAsInt();
            JsonObject ads = new JsonObject();
            ads.add("ad", firstOffers("appcoach", count));
            JsonObject answer = new JsonObject();
            answer.add("ads", ads);
            send(exchange, 200, answer.toString());
        } else if (method.equals("POST") && path.equals("/iplocale")) {
            send(exchange, 200, storeIpLocale(readBody(exchange)));
        } else if (method.equals("GET") && first.equals("iplocale")) {
            send(exchange, 200, lookUpCountry(exchange));
        } else {
            send(exchange, 404, error(404, "NotFound", method + " " + path));
        }
    }

    private synchronized String storeNews(String body) throws IOException {
        JsonElement given = JsonParser.parseString(body);
        if (given.isJsonObject() && given.getAsJsonObject().has("news")) {
            given = given.getAsJsonObject().get("news");
        }
        JsonArray articles = asArray(given);
        for (JsonElement element : articles) {
            JsonObject article = element.getAsJsonObject();
            String locale = article.get("locale_category").getAsString().split("::")[0];
            File file = newsFile(locale);
            JsonArray stored = read(file);
            JsonArray kept = new JsonArray();
            for (JsonElement old : stored) {
                if (!old.getAsJsonObject().get("news_id").equals(article.get("news_id"))) {
                    kept.add(old);
                }
            }
            kept.add(article);
            write(file, kept);
        }
        return "{\"stored\":" + articles.size() + "}";
    }

    private synchronized String queryNews(String body) throws IOException {
        JsonObject query = JsonParser.parseString(body).getAsJsonObject();
        String locale = query.get("locale").getAsString();
        JsonArray stored = read(newsFile(locale));
        if (stored.size() == 0) {
            return error(404, "LocaleNotFound", "No news for locale " + locale);
        }
        String wanted = locale + "::" + (query.has("category") ? query.get("category").getAsString() : "");
        String after = query.has("max_news_id") ? query.get("max_news_id").getAsString() : null;
        int count = query.has("count") ? query.get("count").getAsInt() : 20;

        JsonArray page = new JsonArray();
        boolean more = false;
        boolean started = after == null;
        for (JsonElement element : stored) {
            JsonObject article = element.getAsJsonObject();
            if (!article.get("locale_category").getAsString().equals(wanted)) {
                continue;
            }
            if (!started) {
                started = article.get("news_id").getAsString().equals(after);
                continue;
            }
            if (page.size() == count) {
                more = true;
                break;
            }
            page.add(article);
        }
        JsonObject data = new JsonObject();
        data.add("news", page);
        if (more) {
            data.add("next_id", page.get(page.size() - 1).getAsJsonObject().get("news_id"));
        }
        return ok(data);
    }

    private synchronized String storeOffers(String vendor, String body) throws IOException {
        File file = offersFile(vendor);
        JsonArray stored = read(file);
        JsonArray given = asArray(JsonParser.parseString(body));
        stored.addAll(given);
        write(file, stored);
        return "{\"stored\":" + given.size() + "}";
    }

    private synchronized JsonArray firstOffers(String vendor, int count) throws IOException {
        JsonArray stored = read(offersFile(vendor));
        JsonArray offers = new JsonArray();
        for (int i = 0; i < stored.size() && i < count; i++) {
            offers.add(stored.get(i));
        }
        return offers;
    }

    private synchronized String storeIpLocale(String body) throws IOException {
        JsonObject given = JsonParser.parseString(body).getAsJsonObject();
        JsonObject stored = readIpLocale();
        if (given.has("key")) {
            stored.add("key", given.get("key"));
        }
        if (given.has("countries")) {
            for (Map.Entry<String, JsonElement> entry : given.getAsJsonObject("countries").entrySet()) {
                stored.getAsJsonObject("countries").add(entry.getKey(), entry.getValue());
            }
        }
        File file = ipLocaleFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        return "{}";
    }

    private synchronized String lookUpCountry(HttpExchange exchange) throws IOException {
        Map<String, String> params = queryParams(exchange);
        JsonObject stored = readIpLocale();
        String content = params.get("content");
        if (!stored.has("key") || content == null
                || !hmacSha256(content, stored.get("key").getAsString()).equals(params.get("signature"))) {
            return error(401, "BadSignature", "The signature does not match the content");
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonElement country = stored.getAsJsonObject("countries").get(address);
        if (country == null) {
            return error(404, "AddressNotFound", "No country for " + address);
        }
        JsonObject data = new JsonObject();
        data.add("country_code", country);
        return ok(data);
    }

    private JsonObject readIpLocale() throws IOException {
        File file = ipLocaleFile();
        JsonObject stored = file.isFile()
                ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        if (!stored.has("countries")) {
            stored.add("countries", new JsonObject());
        }
        return stored;
    }

    private static String hmacSha256(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private File ipLocaleFile() {
        return new File(dataDir, "iplocale.json");
    }

    private File newsFile(String locale) {
        return new File(new File(dataDir, "news"), locale.toLowerCase() + ".json");
    }

    private File offersFile(String vendor) {
        return new File(new File(dataDir, "offers"), vendor.toLowerCase() + ".json");
    }

    private static JsonArray asArray(JsonElement element) {
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray array = new JsonArray();
        array.add(element.getAsJsonObject());
        return array;
    }

    private static JsonArray read(File file) throws IOException {
        if (!file.isFile()) {
            return new JsonArray();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static void write(File file, JsonArray array) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new Gson().toJson(array).getBytes(StandardCharsets.UTF_8));
    }

    private static int intParam(HttpExchange exchange, String name, int defaultValue) throws IOException {
        String value = queryParams(exchange).get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static Map<String, String> queryParams(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String ok(JsonObject data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("data", data);
        return answer.toString();
    }

    private static String error(int code, String type, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("error_type", type);
        meta.addProperty("error_message", message);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        return answer.toString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
