// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting SDK's entry point, which no
// public registry serves. Only the member the app calls; it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
