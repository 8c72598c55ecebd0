package net.pubnative.library.request;

// Stand-in for Pubnative's PubnativeRequest, in the shape the native-ad library calls. A request fails with
// "no fill" unless the offers file (standin.AdOffers) has an offer for "pubnative", from which the ad model is
// built.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.library.request.model.PubnativeAdModel;

import java.util.HashMap;
import java.util.Map;

import standin.AdOffers;

public class PubnativeRequest {

    public enum Endpoint {
        NATIVE
    }

    public interface Listener {
        void onRequestSuccess(PubnativeAdModel model);

        void onRequestFail(Exception exception);
    }

    private final Map<String, String> parameters = new HashMap<>();

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void start(Context context, Endpoint endpoint, final Listener listener) {
        final AdOffers.Offer offer = AdOffers.next("pubnative");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (offer == null) {
                    listener.onRequestFail(new Exception("No fill"));
                } else {
                    listener.onRequestSuccess(new PubnativeAdModel(offer));
                }
            }
        });
    }
}
