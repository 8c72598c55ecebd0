package com.ralrilin.booster.boost.device.hardware.profile;

import android.content.Context;
import android.os.Build;

/**
 * The device's name, manufacturer, model and device code, taken from Build.
 */
public class DeviceProfile {

    /**
     * The model, prefixed with the manufacturer unless the model already starts with it.
     */
    public static String getName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static DeviceSnapshot getSnapshot(Context context) {
        return new DeviceSnapshot(getName(), Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    public static class Request {
        private final Context context;

        Request(Context context) {
            this.context = context;
        }

        /**
         * Answers at once, on the calling thread.
         */
        public void request(SnapshotListener listener) {
            listener.onSnapshot(getSnapshot(context), null);
        }
    }

    public interface SnapshotListener {
        void onSnapshot(DeviceSnapshot snapshot, Exception ex);
    }

    public static class DeviceSnapshot {
        public final String name;
        public final String manufacturer;
        public final String model;
        public final String device;

        public DeviceSnapshot(String name, String manufacturer, String model, String device) {
            this.name = name;
            this.manufacturer = manufacturer;
            this.model = model;
            this.device = device;
        }
    }
}
