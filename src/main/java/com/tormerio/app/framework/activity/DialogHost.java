package com.tormerio.app.framework.activity;

import android.app.AlertDialog;

/**
 * An activity that can show a dialog for the framework's alerts.
 */
public interface DialogHost {

    boolean showDialog(AlertDialog dialog);
}
