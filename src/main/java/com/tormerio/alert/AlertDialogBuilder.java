package com.tormerio.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.commons.utils.ConfigUtils;

import java.util.Map;

/**
 * Builds an alert's dialog from the texts in its config's Alert map: Title, Body, ButtonOK,
 * ButtonCancel, and URL, which the OK button opens when given.
 */
class AlertDialogBuilder {

    private final Activity activity;
    private final boolean finishOnDismiss;

    AlertDialogBuilder(Activity activity, boolean finishOnDismiss) {
        this.activity = activity;
        this.finishOnDismiss = finishOnDismiss;
    }

    /**
     * The dialog, with only the OK button when buttonCount is 1; null when the config gives the
     * alert neither title nor body.
     */
    AlertDialog create(String alertName, int buttonCount, final DialogInterface.OnDismissListener dismissListener) {
        Map<String, ?> alertConfig = ConfigUtils.getMap(AlertManager.getConfig(alertName), "Alert");
        String title = ConfigUtils.getString(alertConfig, "", "Title");
        String body = ConfigUtils.getString(alertConfig, "", "Body");
        if (title.isEmpty() && body.isEmpty()) {
            return null;
        }
        final String url = ConfigUtils.getString(alertConfig, "", "URL");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(body);
        builder.setPositiveButton(ConfigUtils.getString(alertConfig, activity.getString(android.R.string.ok), "ButtonOK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!url.isEmpty()) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException e) {
                                // nothing can open the URL: the dialog just closes
                            }
                        }
                    }
                });
        if (buttonCount > 1) {
            builder.setNegativeButton(ConfigUtils.getString(alertConfig, activity.getString(android.R.string.cancel), "ButtonCancel"), null);
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                if (finishOnDismiss) {
                    activity.finish();
                }
            }
        });
        return builder.create();
    }
}
