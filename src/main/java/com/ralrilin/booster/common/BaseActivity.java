/*
 * Base screen that reports each lifecycle step to an activity tracker and keeps at most one alert
 * dialog. backPressed is cleared on start, set after a back press and passed to the tracker in
 * onStop, so the tracker can tell a stop caused by back from other stops.
 */
package com.ralrilin.booster.common;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.app.framework.activity.DialogHost;

public class BaseActivity extends AppCompatActivity implements DialogHost {

    private AlertDialog dialog;
    protected boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the owned dialog so it is not left on a destroyed window.
        this.dismissDialog();
        ActivityTracker.onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backPressed = false;
        ActivityTracker.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this, this.backPressed);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; repeat count 0 marks its first down event.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            this.backPressed = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.backPressed = true;
    }

    @Override
    public boolean showDialog(AlertDialog dialog) {
        // Dismissing first means only the newest dialog is kept and later dismissed.
        this.dismissDialog();
        this.dialog = dialog;
        this.dialog.show();
        return true;
    }

    public void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

    }
}
