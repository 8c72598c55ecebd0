/*
 * Shows the list of apps whose notifications are blocked and logs page and button events to two
 * analytics services. The "SettingType" intent extra picks the mode. 0, used by
 * NotificationUtils.openNotificationSettingPage, shows a done button, and 1, the default, hides
 * it. In mode 0, leaving the page expands the status bar and sends payload 1 on
 * "NOTIFICATION_BLOCKED_BAR_UPDATE", which makes NotificationBarManager blink its bar.
 */
package com.ralrilin.booster.notification.block;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.ralrilin.booster.common.BaseActivity;
import com.tormerio.commons.text.TextFormatter;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.utils.Analytics;

import java.util.List;

public class NotificationSettingActivity extends BaseActivity {
    private MBRecyclerView recyclerView;
    private NotificationSettingAdapter adapter;
    // 0 shows the done button, 1 hides it
    private int settingType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        // Read before initViews and setupRecyclerView, since both branch on it. A missing extra
        // falls back to 1.
        settingType = getIntent().getIntExtra("SettingType", 1);
        // initViews must run first because it assigns recyclerView, which setupRecyclerView then
        // configures.
        initViews();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again on every resume so the adapter reflects changes made while the
        // page was hidden. The adapter already exists because onCreate runs first.
        List<BoostItemData> blockedApps = BlockedNotificationManager.getInstance().getBlockedApps();
        adapter.setApps(blockedApps);
        if (settingType == 0) {
            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Done_Viewed");
            Analytics.logEvent("Notify_Setting_Done", "Viewed");
        } else {
            // The app count is turned into a label by toCountLabel before logging, so the event
            // carries that label rather than the raw number.
            String appNumString = BlockedNotificationManager.getInstance().toCountLabel(blockedApps.size());
            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Page_Viewed", "AppNum", appNumString);
            Analytics.logEvent("Notify_Setting", "Page_Viewed", appNumString);
        }
    }

    @Override
    public void onBackPressed() {
        // The transition override follows finish so that the exit uses the slide animation. Both
        // the title back button and the done button end here.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(this);
        // The second argument tells the adapter whether the page is in mode 0.
        adapter = new NotificationSettingAdapter(BlockedNotificationManager.getInstance().getBlockedApps(),
                settingType == 0);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        TextView titleTextView = (TextView) findViewById(R.id.title_label);
        String titleStr = MBApplication.getContext().getResources().getString(R.string.notification_setting_activity_title);
        titleTextView.setText(TextFormatter.format(titleStr,
                new String[] { "Application", "Notification", "NotificationName" }));
        recyclerView = (MBRecyclerView) findViewById(R.id.notification_setting_recyclerview);

        findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingType == 0) {
                    com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Done_Back_Clicked");
                    Analytics.logEvent("Notify_Setting_Done", "Back_Clicked");

                    // The status bar is expanded and the blink event sent first.
                    // NotificationBlockActivity is then brought forward with CLEAR_TOP and
                    // SINGLE_TOP, which reuses an instance already in the task, and onBackPressed
                    // below finishes this page in both modes.
                    NotificationUtils.expandStatusBar();
                    MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", Integer.valueOf(1));
                    Intent intent = new Intent(NotificationSettingActivity.this, NotificationBlockActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Back_Clicked");
                    Analytics.logEvent("Notify_Setting", "Back_Clicked");
                }
                onBackPressed();
            }
        });
        ((GradientDrawable) findViewById(R.id.title_view).getBackground()).setColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.MAIN));

        View doneView = findViewById(R.id.notification_btn_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Done_Clicked");
                Analytics.logEvent("Notify_Setting_Done", "Done_Clicked");

                com.tormerio.app.analytics.Analytics.logEvent("Noti_NotiCenter_DropDown");
                Analytics.logEvent("Notify_NotiCenter", "DropDown");
                // Same expand-and-blink as the back button in mode 0, but without starting
                // NotificationBlockActivity.
                NotificationUtils.expandStatusBar();
                MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", Integer.valueOf(1));

                onBackPressed();
            }
        });
        // Only 1 hides the button, so 0 or any other value leaves it visible.
        if (settingType == 1) {
            doneView.setVisibility(View.GONE);
        }
    }

}
