/*
 * Reacts to package broadcasts about other apps. A fresh install only queues the app with the
 * blocked-notification manager. Any other non-replacing broadcast queues a removal there, and
 * every broadcast that gets past the install branch, updates included, then starts a residual-junk
 * scan. When the scan finds items for the package, a system alert dialog reports their size or
 * their empty folder count and offers to clean them. A confirmed clean ends in a toast that sums
 * what was cleaned.
 */
package com.ralrilin.booster.broadcast;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.ResidualJunkManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ToastUtils;

import java.util.List;

public class AppsUninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String packageName = getPackageNameFromIntent(intent);
        // Broadcasts without a package name, or about this app itself, are ignored.
        if (TextUtils.isEmpty(packageName) || packageName.equalsIgnoreCase(context.getPackageName())) {
            return;
        }
        // The notification cleaner's app list follows installs and removals; an update is neither.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                BlockedNotificationManager.getInstance().queueAddApp(packageName);
                return;
            }
            // Any non-replacing action other than an install counts as a removal; replacements
            // skip both queues but still reach the residual scan below.
            BlockedNotificationManager.getInstance().queueRemoveApp(packageName);
        }
        Logger.info("unistall" + packageName);
        ResidualJunkManager.getInstance().startScan(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress progress) {

            }

            @Override
            public void onResult(List<BoostItemData> data) {
                // Only items of this package count: their sizes and scores are summed and they are
                // checked, while every other item is unchecked, so the checked set holds this
                // package alone.
                long residualSize = 0;
                String label = null;
                int empytCounter = 0;
                for (BoostItemData item : data) {
                    if (item.getPackageName().equals(packageName)) {
                        residualSize += item.getSize();
                        // The label falls back to the package name, so it stays null only when no
                        // item matched, and then no dialog is shown.
                        label = item.getLabel() == null ? packageName : item.getLabel();
                        item.setIsChecked(true);
                        empytCounter += item.getScore();
                    } else {
                        item.setIsChecked(false);
                    }
                }
                if (!TextUtils.isEmpty(label)) {
                    // TYPE_SYSTEM_ALERT lets a receiver, which has no activity window, show this
                    // dialog over other apps.
                    final Dialog dialog = new Dialog(context, R.style.residual_dialog);
                    View view = View.inflate(context, R.layout.dialog_uninstall_residual, null);
                    dialog.setContentView(view);
                    //noinspection ConstantConditions
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    String content;
                    String showSizeText;
                    // A positive size is reported as formatted text; otherwise the summed scores
                    // are reported as empty folders, so 3 gives "Foo Left 3 empty folders." and 1
                    // gives the singular.
                    if (residualSize > 0) {
                        FormattedSize residualFormatSize = new FormattedSize(residualSize);
                        showSizeText = String.valueOf(residualFormatSize.text);
                        content = label + " Left " + residualFormatSize.text + " residual files.";
                        SpannableString ss = new SpannableString(content);
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2980ec")), 0, label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2980ec")), content.indexOf(showSizeText), content.indexOf(showSizeText) + showSizeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        if (empytCounter > 1) {
                            content = label + " Left " + String.valueOf(empytCounter) + " empty folders.";
                        } else {
                            content = label + " Left " + String.valueOf(empytCounter) + " empty folder.";
                        }
                        // showSizeText is the substring to highlight, and only its first
                        // occurrence in the message is coloured.
                        showSizeText = String.valueOf(empytCounter);
                    }

                    SpannableString ss = new SpannableString(content);
                    // The label at the start and the size or count text are both coloured.
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2980ec")), 0, label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2980ec")), content.indexOf(showSizeText), content.indexOf(showSizeText) + showSizeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.tv_residual_detail)).setText(ss);
                    view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.tormerio.app.analytics.Analytics.logEvent("Residual_Outer_Alert_Cancel");
                            Analytics.logEvent("junk", "Residual_outerAlert_Cancel");
                            dialog.dismiss();
                        }
                    });
                    // Confirming closes the dialog first and then starts the clean.
                    view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.tormerio.app.analytics.Analytics.logEvent("Residual_Outer_Alert_Clean");
                            Analytics.logEvent("junk", "Residual_outerAlert_Clean");
                            dialog.dismiss();
                            ResidualJunkManager.getInstance().startClean(new ScanCallbacks.ScanListener() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onProgress(ScanProgress progress) {

                                }

                                @Override
                                public void onResult(List<BoostItemData> data) {
                                    long size = 0;
                                    int emptyItem = 0;
                                    // Example: cleaned items with sizes 2048 and 0 and scores 0
                                    // and 3 make a toast of size 2048 with 3 empty items.
                                    for (BoostItemData b : data) {
                                        size += b.getSize();
                                        emptyItem += b.getScore();
                                    }
                                    ToastUtils.showResidualToast(size, emptyItem);
                                }
                            });
                        }
                    });
                    // The viewed event is logged only when a dialog is actually shown.
                    com.tormerio.app.analytics.Analytics.logEvent("Residual_Outer_Alert_Viewed");
                    Analytics.logEvent("junk", "Residual_outerAlert_Viewed");
                    dialog.show();
                }

            }
        });
    }

    /**
     * Package broadcasts carry a package: URI whose scheme-specific part is the package name;
     * without data this returns null, which onReceive treats as empty.
     */
    private String getPackageNameFromIntent(Intent intent) {
        Uri data = intent.getData();
        String packageName = null;
        if (data != null) {
            packageName = data.getSchemeSpecificPart();
        }
        return packageName;
    }
}
