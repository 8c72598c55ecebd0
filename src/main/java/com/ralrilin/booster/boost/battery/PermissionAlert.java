/*
 * Shows a dialog asking the user to grant accessibility permission, offering a basic and a super
 * battery save described by the two save-time strings given at construction. showAlert picks one
 * of three layouts from remote config flags, bumps the stored show counters and logs a viewed
 * event before building the dialog. Button clicks dismiss the dialog, log analytics tagged with
 * the current show count and notify the AlertListener. On the super path, PermissionManager is
 * asked for the permission first, and its callback notifies the listener. The dialog field holds
 * the most recently shown dialog and is nulled by every close path.
 */
package com.ralrilin.booster.boost.battery;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.permission.PermissionManager;

import java.util.Map;

public class PermissionAlert {
    /**
     * Resolved once when the class loads, so every alert reads and writes the same singleton
     * preferences.
     */
    private static BatteryPrefs prefs = BatteryPrefs.getInstance();

    public interface AlertListener {
        void onSuperClick();

        void onBasicClick();
    }

    private Dialog dialog;
    private AlertListener listener;
    private String basicSaveTime;
    private String superSaveTime;

    /**
     * The two strings are used unchanged as format arguments for titles, bodies and buttons, so
     * their wording comes from the caller.
     */
    public PermissionAlert(String superSave, String basicSave) {
        superSaveTime = superSave;
        basicSaveTime = basicSave;
    }

    public void setListener(AlertListener alertListener) {
        listener = alertListener;
    }

    public void showAlert(Activity activity) {
        // The counters are bumped and the viewed event is logged before any layout is built. A
        // null activity therefore still counts and logs a show even though no dialog appears.
        int type = getAlertType();

        // Incrementing first means the logged Times is this show's own number, so the first alert
        // ever logs Times_1.
        prefs.incrementAlertShowCount();
        prefs.resetOptimizeClickCount();

        Map<String, String> params = showCountParams();
        Analytics.logEvent("BatteryDetail_AuthorizeAlert_Viewed", params);
        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Detail_AuthorizeAlert_Viewed", "Times_" + String.valueOf(prefs.getAlertShowCount()));

        // Any type other than 0, 1 or 2 shows nothing, but getAlertType only returns those three
        // values.
        switch (type) {
            case 0:
                showLeftRightAlert(activity);
                break;

            case 1:
                showOneButtonAlert(activity);
                break;

            case 2:
                showUpDownAlert(activity);
                break;

            default:
                break;
        }
    }

    /**
     * Left-right wins when its flag is on, even if the one-button flag is also on. With both flags
     * off or absent (the default is false), the up-down layout is used.
     */
    private int getAlertType() {
        boolean isLeftRightEnable = HSConfig.getBoolean(false,
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "Condition", "Enable"});

        boolean isOneButtonEnable = HSConfig.getBoolean(false,
                new String[]{"Application", "BatteryModule", "Authorization_one_button", "Condition", "Enable"});

        if (isLeftRightEnable) {
            return 0;
        }

        if (isOneButtonEnable) {
            return 1;
        }
        return 2;
    }


    private void showLeftRightAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.accessibility_permission_alert_left_right);

        TextView title = (TextView) dialog.findViewById(R.id.txt_title);
        TextView leftTitle = (TextView) dialog.findViewById(R.id.txt_save_time_basic);
        TextView rightTitle = (TextView) dialog.findViewById(R.id.txt_save_time_super);
        TextView leftContent = (TextView) dialog.findViewById(R.id.txt_body_basic);
        TextView rightContent = (TextView) dialog.findViewById(R.id.txt_body_super);
        TextView leftButton = (TextView) dialog.findViewById(R.id.btn_common_save);
        TextView rightButton = (TextView) dialog.findViewById(R.id.btn_grant);

        // Each text falls back to a bundled string resource when the config path has no value.
        // Most fetched strings are then used as format patterns with a save time.
        String titleContent = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_title),
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "Title"});
        String leftContentString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_body),
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "BodyBasic"});
        String rightContentString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_body),
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "BodySuper"});
        String rightButtonTitle = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_grant),
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "ButtonOk"});
        String leftButtonTitle = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_common),
                new String[]{"Application", "BatteryModule", "Authorization_left_right", "ButtonLater"});

        title.setText(titleContent);

        // The basic side and the later button get basicSaveTime, while the super side and the
        // grant button get superSaveTime.
        leftTitle.setText(String.format(MBApplication.getContext().getString(R.string.txt_accessibility_save_time), basicSaveTime));
        rightTitle.setText(String.format(MBApplication.getContext().getString(R.string.txt_accessibility_save_time), superSaveTime));
        leftContent.setText(String.format(leftContentString, basicSaveTime));
        rightContent.setText(String.format(rightContentString, superSaveTime));
        leftButton.setText(String.format(leftButtonTitle, basicSaveTime));
        rightButton.setText(String.format(rightButtonTitle, superSaveTime));

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBasicClick();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuperClick();
            }
        });

        // This must come after the dialog is created, because it dereferences the field.
        setDialogListeners();
        // Exceptions from show are printed and swallowed, so showAlert returns normally and the
        // counters stay incremented even when nothing appears.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOneButtonAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.accessibility_permission_alert_one_button);

        TextView title = (TextView) dialog.findViewById(R.id.txt_title);
        TextView content = (TextView) dialog.findViewById(R.id.txt_body);
        TextView buttonTitle = (TextView) dialog.findViewById(R.id.txt_enable);
        RelativeLayout button = (RelativeLayout) dialog.findViewById(R.id.button_enable);

        String titleContent = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_title),
                new String[]{"Application", "BatteryModule", "Authorization_one_button", "Title"});
        String contentString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_body),
                new String[]{"Application", "BatteryModule", "Authorization_one_button", "Body"});
        String buttonTitleString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_grant),
                new String[]{"Application", "BatteryModule", "Authorization_one_button", "ButtonOk"});


        title.setText(titleContent);
        // Unlike the other two layouts, the body and button texts are set as fetched, with no save
        // time substituted, and there is no basic choice.
        content.setText(contentString);
        buttonTitle.setText(buttonTitleString);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuperClick();
            }
        });
        setDialogListeners();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpDownAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.accessibility_permission_alert_up_down);

        TextView title = (TextView) dialog.findViewById(R.id.txt_title);
        TextView bodySuper = (TextView) dialog.findViewById(R.id.txt_body_super);
        TextView bodyBasic = (TextView) dialog.findViewById(R.id.txt_body_basic);
        TextView bodySuperButton = (TextView) dialog.findViewById(R.id.txt_save_super);
        TextView bodyBasicButton = (TextView) dialog.findViewById(R.id.txt_save_basic);
        RelativeLayout superButton = (RelativeLayout) dialog.findViewById(R.id.btn_super_save);
        RelativeLayout basicButton = (RelativeLayout) dialog.findViewById(R.id.btn_basic_save);


        String titleContent = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_title),
                new String[]{"Application", "BatteryModule", "Authorization_up_down", "Title"});
        String superSaveString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_body),
                new String[]{"Application", "BatteryModule", "Authorization_up_down", "BodySuper"});
        String basicSaveString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_body),
                new String[]{"Application", "BatteryModule", "Authorization_up_down", "BodyBasic"});
        String superButtonString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_grant),
                new String[]{"Application", "BatteryModule", "Authorization_up_down", "ButtonOk"});
        String basicButtonString = HSConfig.getString(MBApplication.getContext().getString(R.string.txt_accessibility_permission_common),
                new String[]{"Application", "BatteryModule", "Authorization_up_down", "ButtonLater"});


        title.setText(titleContent);
        bodySuper.setText(String.format(superSaveString, superSaveTime));
        bodyBasic.setText(String.format(basicSaveString, basicSaveTime));
        bodySuperButton.setText(String.format(superButtonString, superSaveTime));
        bodyBasicButton.setText(String.format(basicButtonString, basicSaveTime));

        // Both buttons funnel into the shared click handlers, so logging and dismissal behave the
        // same as in the left-right layout.
        superButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuperClick();
            }
        });

        basicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBasicClick();
            }
        });
        setDialogListeners();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBasicClick() {
        // Params are built before the dialog closes, so they carry the current show count. The
        // dialog is dismissed before the listener runs.
        Map<String, String> params = showCountParams();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        Analytics.logEvent("BatteryDetail_AuthorizeAlert_BasicButton_Clicked", params);
        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Detail_AuthorizeAlert_BasicButton_Clicked", "Times_" + String.valueOf(prefs.getAlertShowCount()));

        if (listener != null) {
            listener.onBasicClick();
        }
    }

    private void onSuperClick() {
        Map<String, String> params = showCountParams();

        // This clears the click count and the save-mode counter, so a super click restarts that
        // counter while the analytics show count keeps its value.
        prefs.resetOptimizeState();
        // The listener is not called here; it is called from the callback PermissionManager runs,
        // so when it fires depends on that manager.
        PermissionManager.getInstance().requestAccessibilityPermission(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuperClick();
                }
            }
        });

        if (dialog != null) {
            dialog.dismiss();
        }
        // Set to null even when no dialog was showing, so a later dismiss call finds nothing to
        // close.
        dialog = null;
        Analytics.logEvent("BatteryDetail_AuthorizeAlert_SuperButton_Clicked", params);
        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Detail_AuthorizeAlert_SuperButton_Clicked", "Times_" + String.valueOf(prefs.getAlertShowCount()));
    }

    private void setDialogListeners() {
        // Captured once when the dialog is shown, so a cancel logs the Times value of the show
        // that created this dialog.
        final Map<String, String> params = showCountParams();

        // Android calls the dismiss listener after a cancel as well, so both listeners null the
        // field; only a cancel adds the canceled events.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog = null;
                Analytics.logEvent("BatteryDetail_AuthorizeAlert_Canceled", params);
                com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Detail_AuthorizeAlert_Canceled", "Times_" + String.valueOf(prefs.getAlertShowCount()));
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
            }
        });
    }

    /**
     * The event params with the current show count as Times, so the alert's events share that
     * value.
     */
    private Map<String, String> showCountParams() {
        Map<String, String> params = new ArrayMap<>();
        params.put("Times", String.valueOf(prefs.getAlertShowCount()));
        return params;
    }

    /**
     * Does nothing when no dialog is showing or it has already closed, since every close path
     * nulls the field.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
