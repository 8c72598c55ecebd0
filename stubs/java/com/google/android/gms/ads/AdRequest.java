package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdRequest and its Builder; test devices are only kept.
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
