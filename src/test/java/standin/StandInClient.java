package standin;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test helper: gives the stand-in server what a test needs stored, the way its README says (POST).
 */
public final class StandInClient {

    private StandInClient() {
    }

    /**
     * The port of a configured server address such as "http://127.0.0.1:8765/...".
     */
    public static int port(String configuredUrl) {
        return Uri.parse(configuredUrl).getPort();
    }

    public static void post(int port, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        if (connection.getResponseCode() != 200) {
            throw new IOException("Stand-in server refused " + path + ": " + connection.getResponseCode());
        }
        connection.disconnect();
    }
}
