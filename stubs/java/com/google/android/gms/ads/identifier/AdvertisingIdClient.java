package com.google.android.gms.ads.identifier;

// Stand-in for Google Play services' AdvertisingIdClient. There are no Play services here, so the lookup fails
// as it does on a device without them.

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }
}
