package standin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by the ad SDK stand-ins (not part of any SDK): reads the local JSON file of offers that the system
 * property "ads.offers.file" names. Without that property, or with no offer for a network, the stand-ins
 * answer "no fill".
 * <p>
 * The file is a JSON array of offers, each {"network", "title", "body", "callToAction", "iconUrl",
 * "imageUrl", "clickUrl"}; "network" (facebook, mopub, admob, startapp, pubnative, leadbolt, appnext) limits
 * an offer to one stand-in, an offer without it serves all. Each load takes the next offer of its network in
 * turn, from the first one again when another file is named.
 */
public final class AdOffers {

    public static final String PROPERTY = "ads.offers.file";

    private static final Map<String, Integer> turns = new HashMap<>();
    private static String turnsPath;

    public static final class Offer {
        public final String title;
        public final String body;
        public final String callToAction;
        public final String iconUrl;
        public final String imageUrl;
        public final String clickUrl;

        Offer(JSONObject json) {
            title = json.optString("title", "");
            body = json.optString("body", "");
            callToAction = json.optString("callToAction", "");
            iconUrl = json.optString("iconUrl", "");
            imageUrl = json.optString("imageUrl", "");
            clickUrl = json.optString("clickUrl", "");
        }
    }

    private AdOffers() {
    }

    /**
     * The next offer for the network, or null for no fill.
     */
    public static synchronized Offer next(String network) {
        String path = System.getProperty(PROPERTY);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        List<Offer> offers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(read(new File(path)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String offerNetwork = json.optString("network", "");
                if (offerNetwork.isEmpty() || offerNetwork.equalsIgnoreCase(network)) {
                    offers.add(new Offer(json));
                }
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        if (offers.isEmpty()) {
            return null;
        }
        if (!path.equals(turnsPath)) {
            turns.clear();
            turnsPath = path;
        }
        Integer turn = turns.get(network);
        int index = turn == null ? 0 : turn;
        turns.put(network, index + 1);
        return offers.get(index % offers.size());
    }

    /**
     * Opens an offer's click URL in the browser, as an ad SDK does on a click.
     */
    public static void open(Context context, Offer offer) {
        if (offer == null || TextUtils.isEmpty(offer.clickUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.clickUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new String(data, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }
}
