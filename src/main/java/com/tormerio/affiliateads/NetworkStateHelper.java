/*
 * Lazily creates two shared helpers on first use and keeps them in static fields: the platform
 * connectivity manager behind getNetworkType, and one RequestExecutor used to run ad image
 * requests.
 */
package com.tormerio.affiliateads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.affiliateads.image.RequestExecutor;
import com.tormerio.app.framework.AppContext;

public class NetworkStateHelper {
    private static ConnectivityManager connectivityManager;
    private static RequestExecutor statsHelper;

    /**
     * Returns a ConnectivityManager type constant such as TYPE_WIFI, or -1 when no network is
     * active or the active one is not connected.
     */
    public static int getNetworkType() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if(info != null && info.isConnected()) {
            return info.getType();
        } else {
            return -1;
        }
    }

    private static ConnectivityManager getConnectivityManager() {
        if(connectivityManager == null) {
            connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }


    public static RequestExecutor getAdTracker() {
        if(statsHelper == null) {
            statsHelper = new RequestExecutor();
        }
        return statsHelper;
    }

}
