/*
 * Shows installed apps' share of storage as a circular chart with app, others and free
 * percentages, and links to the uninstaller, APK files and notification block screens. onCreate
 * binds views and click listeners, then loadData starts a 12-second placeholder animation while
 * AppListManager measures app size. When that size scan and the background scan after it both
 * finish, a message to the main-thread handler cancels the placeholder. It then starts a short
 * animation to the measured percentage, beginning from the values the placeholder last drew. A
 * FileScanner scan is started alongside; its result only triggers a recalculation of the selected
 * size.
 */
package com.ralrilin.booster.boost.appmanager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.settings.tasks.AppInfoDatabase;
import com.ralrilin.booster.boost.appmanager.apkfiles.ApkFilesActivity;
import com.ralrilin.booster.boost.appmanager.superuninstaller.SuperUninstallerActivity;
import com.ralrilin.booster.boost.appmanager.view.CircularChart;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseActivity;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.notification.block.NotificationUtils;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppManagerActivity extends BaseActivity {
    /**
     * Message code sent when the app scans finish; onDestroy also removes it from the queue.
     */
    private static final int UPDATE_ANIMATION_CAN_STOP = 273;

    private ViewGroup titleView;
    private ImageView backButton;
    private TextView titleLabel;
    private ImageView rightButton;

    private CircularChart chart;
    private ViewGroup notificationManagerView;
    private TextView appValueText;
    private TextView othersValueText;
    private TextView freeValueText;
    private TextView appSizeText;
    private ViewGroup uninstallerView;
    private ViewGroup apkFilesView;

    /**
     * Reused segment list: each animation frame clears and refills it before handing it to the
     * chart.
     */
    private Collection<CircularChart.ChartSegment> segments;
    private ValueAnimator scanAnimator;
    private ValueAnimator progressAnimator;
    private float totalValue;
    private float usedPercent;
    private float freePercent;
    /**
     * The app, others and free percentages from the last frame of the scan animation;
     * startProgressAnimation blends from these so the chart doesn't jump when the animations swap.
     */
    private float animatedValue;
    private float lastOthersPercent;
    private float lastFreePercent;

    /**
     * Latest value from the size scan; startProgressAnimation divides it by totalValue and
     * multiplies by 100, so it is read in the same unit as totalValue.
     */
    private float scanProgress;

    /**
     * App percentage from the last drawn frame, sent with the uninstaller click event.
     */
    private float appPercent;

    private boolean destroyed;

    /**
     * The handler is built with the activity on its thread, so handleMessage runs there; this
     * moves the scan-finished signal onto the UI thread, where animators and views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_ANIMATION_CAN_STOP:
                    if (destroyed) {
                        break;
                    }
                    // Cancelling first stops scan frames from overwriting the chart and the
                    // last-frame values that the progress animation starts from.
                    cancelScanAnimation();
                    startProgressAnimation();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);

        initViews();
        initListeners();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Marking the activity destroyed and removing a pending message keeps a late scan result
        // from starting animators after the activity is destroyed.
        destroyed = true;
        handler.removeMessages(UPDATE_ANIMATION_CAN_STOP);
        cancelScanAnimation();
        // The progress animator exists only once the scans have finished, hence the null check.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        titleView = (ViewGroup) findViewById(R.id.appmanger_titleview);
        backButton = (ImageView) titleView.findViewById(R.id.title_back_button);
        titleLabel = (TextView) titleView.findViewById(R.id.title_label);
        rightButton = (ImageView) titleView.findViewById(R.id.title_right_button);
        notificationManagerView = (ViewGroup) findViewById(R.id.appmanager_notificationManager);
        titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.header_background));
        titleLabel.setText(getResources().getString(R.string.am_app_manager));
        rightButton.setVisibility(View.GONE);
        chart = (CircularChart) findViewById(R.id.appmanager_circularChart);
        chart.setMinValue(0);
        chart.setMaxValue(100);
        appValueText = (TextView)findViewById(R.id.appmanger_tv_appValue);
        othersValueText = (TextView)findViewById(R.id.appmanger_tv_othersValue);
        freeValueText = (TextView)findViewById(R.id.appmanger_tv_freeValue);
        appSizeText = (TextView)findViewById(R.id.appmanager_tv_appsize);
        appSizeText.setText(getResources().getString(R.string.am_defalut_appsize));
        uninstallerView = (ViewGroup)findViewById(R.id.appmanager_uninstaller);
        apkFilesView = (ViewGroup)findViewById(R.id.appmanager_apkfiles);
        segments = new ArrayList<>();
        // INVISIBLE rather than GONE keeps the entry's space in the layout; the blocking state is
        // read only once, here at creation.
        notificationManagerView.setVisibility(BlockedNotificationManager.isActive() ?
                View.VISIBLE : View.INVISIBLE);
    }

    private void initListeners() {
        uninstallerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("AppManager_SuperUninstall_Clicked",
                        "App_Size_Percent", String.valueOf(appPercent));
                Intent intent = new Intent(v.getContext(), SuperUninstallerActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target in the task is
                // reused and the activities above it are cleared, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                v.getContext().startActivity(intent);
            }
        });

        apkFilesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("AppManager_ApkFiles_Clicked");
                Intent intent = new Intent(v.getContext(), ApkFilesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                v.getContext().startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("AppManager_Back_Clicked");
                AppManagerActivity.this.onBackPressed();
            }
        });

        notificationManagerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("AppManager_NotificationManager_Clicked");
                // Checked again at click time; when blocking is inactive the click only logs the
                // event.
                if (BlockedNotificationManager.isActive())
                    NotificationUtils.openNotificationBlockPage(AppManagerActivity.this);
            }
        });
    }

    private void loadData() {
        // Started before the size scan so the chart moves while the scan runs.
        startScanAnimation();

        AppListManager.getInstance().scanSize(new AppListManager.SizeCallback() {
            @Override
            public void onProgress(float progress) {
                scanProgress = progress;
            }

            @Override
            public void onFinished() {
                // The chart switch waits for this second scan as well, not just for the size scan.
                AppListManager.getInstance().scanInBackground(new AppInfoDatabase.Callback() {
                    @Override
                    public void onFinished() {
                        handler.sendEmptyMessage(UPDATE_ANIMATION_CAN_STOP);
                    }
                });
            }
        });

        // Runs independently of the chart: progress and completion are ignored, and a result only
        // makes FileScanner recompute its selected size.
        ScanCallbacks.ScanListener listener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress val) {

            }

            @Override
            public void onResult(List<BoostItemData> itemDataList) {
                FileScanner.getInstance().recalculateSelectedSize();
            }
        };
        FileScanner.getInstance().startScan(listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition uses the slide animations.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private void startScanAnimation() {
        // A running scan animation is left alone, so a second call doesn't reset the storage
        // figures partway through.
        if (scanAnimator != null && scanAnimator.isRunning()) {
            return;
        }

        totalValue = SystemUtils.getExternalTotalStorage();
        usedPercent = SystemUtils.getStorageUsagePercent();
        freePercent = 100 - usedPercent;
        // Animates 0 to 1, so the app share creeps up to at most 1 percent while waiting; the
        // animated value equals the animated fraction.
        scanAnimator = ValueAnimator.ofFloat(0, 1);
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float appValue = (float)animation.getAnimatedValue();
                animatedValue = appValue;

                // Example with usedPercent 60 at fraction 0.5: app 0.5, others 30 - 0.5 = 29.5,
                // free (100 - 29.5 - 0.5) * 0.5 = 35; at fraction 1, others is 59 and free 40.
                float otherValue = usedPercent*animation.getAnimatedFraction() - animatedValue;
                lastOthersPercent = otherValue;
                float freeValue = (100 - otherValue - appValue)*animation.getAnimatedFraction();
                lastFreePercent = freeValue;

                updateValues(totalValue*appValue/100, appValue, otherValue, freeValue);
                segments.clear();
                // Only the app arc is drawn while waiting for the scans.
                segments.add(new CircularChart.ChartSegment(appValue, ContextCompat.getColor(AppManagerActivity.this, R.color.circle_white)));
                chart.setFixedValues(segments);
            }
        });
        // If the scans take longer than this, the chart holds its end values until the handler
        // swaps animations.
        scanAnimator.setDuration(12000);
        scanAnimator.start();
    }

    public void cancelScanAnimation() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
    }

    public void startProgressAnimation() {
        // Target is the scanned size as a percentage of total storage, e.g. scanProgress 8e9 with
        // totalValue 32e9 gives 25.
        progressAnimator = ValueAnimator.ofFloat(animatedValue, scanProgress/totalValue*100);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float appValue = (float)animation.getAnimatedValue();
                // Others and free blend from the last-frame values to their final values: at
                // fraction 1 others is usedPercent - app and free is 100 - usedPercent, e.g.
                // usedPercent 60 and app 25 give others 35 and free 40.
                float otherValue = usedPercent*fraction + lastOthersPercent*(1-fraction) - appValue;
                float freeValue = lastFreePercent*(1 - fraction) + (100 - otherValue - appValue)*fraction;

                updateValues(totalValue*appValue/100, appValue, otherValue, freeValue);
                segments.clear();
                segments.add(new CircularChart.ChartSegment(appValue, ContextCompat.getColor(AppManagerActivity.this, R.color.circle_white)));
                // The second segment, drawn after the app arc, is the others value, so both arcs end
                // at usedPercent.
                segments.add(new CircularChart.ChartSegment(otherValue, ContextCompat.getColor(AppManagerActivity.this, R.color.circle_blue_light)));
                chart.setFixedValues(segments);
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        progressAnimator.setDuration(1500);
        progressAnimator.start();
    }

    /**
     * appSize arrives as totalValue * appUsage / 100 and is truncated to a long before
     * FormattedSize picks a unit, e.g. 32e9 at 25 percent gives 8e9; appUsage is also kept in
     * appPercent for analytics.
     */
    private void updateValues(float appSize, float appUsage, float otherUsage, float freePercent) {
        appPercent = appUsage;
        Resources resources = getResources();
        FormattedSize size = new FormattedSize(Float.valueOf(appSize).longValue());
        String appSizeString = size.value + size.unit;
        appSizeText.setText(appSizeString);
        // String.format uses the default locale, so the decimal separator follows the device
        // language.
        appValueText.setText(resources.getString(R.string.am_app) + String.format("%.1f", appUsage) + "%");
        othersValueText.setText(resources.getString(R.string.am_others) + String.format("%.1f", otherUsage) + "%");
        freeValueText.setText(resources.getString(R.string.am_free) + String.format("%.1f", freePercent) + "%");
    }
}
