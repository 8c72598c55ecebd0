package com.tormerio.app.framework.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.framework.ActivityTracker;

/**
 * Reports lifecycle to ActivityTracker and holds at most one dialog at a time.
 */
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
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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
