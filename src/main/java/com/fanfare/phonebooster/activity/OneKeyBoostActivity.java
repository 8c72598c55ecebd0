package com.fanfare.phonebooster.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ToastUtils;

/**
 * The home-screen shortcut's target: a one-tap memory boost. It opens the boost window over
 * whatever is showing, or says memory is already boosted, then closes itself without a screen of
 * its own.
 */
public class OneKeyBoostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("Shortcut", "Boost_Clicked");
        if (MemoryScanner.getInstance().isAvailable()) {
            FloatWindowManager.getInstance().showNotifyBoost();
        } else {
            ToastUtils.showAlreadyBoostedToast("Shortcut");
        }
        finish();
    }
}
