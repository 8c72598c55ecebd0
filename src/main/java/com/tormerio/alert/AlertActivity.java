package com.tormerio.alert;

import android.app.AlertDialog;
import android.os.Bundle;

import com.ralrilin.booster.common.BaseActivity;

/**
 * Shows the alert named by the extra "AlertName" when no activity of the app is there to host
 * its dialog; finishes when the dialog closes.
 */
public class AlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog alertDialog = new AlertDialogBuilder(this, true).create(getIntent().getStringExtra("AlertName"), 1, null);
        if (alertDialog == null) {
            finish();
            return;
        }
        showDialog(alertDialog);
    }
}
