package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdSettings: test devices are only remembered.

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
