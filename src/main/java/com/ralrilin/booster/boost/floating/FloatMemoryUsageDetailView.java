/*
 * Shows a floating detail panel with the current memory use and the apps the memory scanner found,
 * and lets the user boost from it. The constructor copies the scanner's items into the list behind
 * a horizontal adapter. It measures the layout into static sizes, starts the entry animations and,
 * through refreshBoostState, picks either the boost layout or the done layout. Tapping the ball
 * starts a clean on the scanner and a 2.5-second run in which ObjectAnimators call
 * setProgressValue and setBackColor while the list items slide away. When the progress reaches
 * 100, playFinishAnimation fades the panel out and hides it through FloatWindowManager.
 * cancelAnimations stops both animators.
 */
package com.ralrilin.booster.boost.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.common.view.SeekCircleProgressBar;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloatMemoryUsageDetailView extends RelativeLayout {

    /**
     * Both animators are created only in startBoosting, so they stay null until the first boost;
     * cancelAnimations checks for that.
     */
    ValueAnimator progressAnimator;
    ValueAnimator colorAnimator;

    int maxItemCount = 8;
    /**
     * Filled once in the constructor from the scanner's items and given to the adapter;
     * animateItemsOut clears it and then calls notifyDataSetChanged.
     */
    private List<BoostItemData> scannedApps = new ArrayList<>();
    private MemoryScanner boostManager = MemoryScanner.getInstance();

    private TextView percentText;
    private SeekCircleProgressBar progressBar;

    private View recyclerLayout;
    private MBRecyclerView recyclerView;
    private AlarmListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private View ballView;
    private TextView scanTipsText;
    private TextView boostButton;

    /**
     * Set on the first boost and never reset, so startBoosting runs its animations at most once
     * for each instance of this view.
     */
    private boolean scanStarted = false;

    private GradientDrawable ballBackgroundDrawable;
    private View ballBackground;

    /**
     * Starting app count and used percent, captured at construction. setProgressValue scales these
     * values down as the animation runs instead of asking the scanner again.
     */
    int appCount;
    float usedPercent;

    /**
     * Written by every constructor call from an unconstrained measure, so these static fields hold
     * the sizes from the most recently created instance. They are filled before the view is
     * attached to a window.
     */
    public static int rootWidth;
    public static int rootHeight;
    public static int ballWidth;
    public static int ballHeight;

    private GradientDrawable alarmBottomDrawable;
    private View alarmBottomView;

    private View appNameLayout;

    public FloatMemoryUsageDetailView(final Context context) {
        super(context);

        // The items are copied before inflation so that appCount and the adapter both start from
        // the same snapshot.
        scannedApps.addAll(boostManager.getItems());
        appCount = scannedApps.size();

        LayoutInflater.from(context).inflate(R.layout.float_memory_usage_detail, this);
        percentText = findViewById(R.id.txt_memory_used_percent);

        progressBar = findViewById(R.id.seek_circle_progressbar);
        progressBar.setBarBackColor(0x66ffffff);
        progressBar.setBarForeColor(Color.WHITE);
        // The maximum is 50, while the progress animator runs from 0 to 100. setProgressValue
        // halves each value, so the bar is full exactly when the animation ends.
        progressBar.setMaxProgress(50);
        progressBar.setBarWidth(4);
        progressBar.setSectionRatio(4f);
        progressBar.setVisibility(GONE);

        recyclerLayout = findViewById(R.id.recycler_view_layout);
        recyclerView = findViewById(R.id.expandableListView);

        TextView emptyView = findViewById(R.id.empty_view);
        adapter = new AlarmListAdapter();
        layoutManager = new LinearLayoutManager(MBApplication.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        adapter.setItems(scannedApps);

        final View rootView = findViewById(R.id.root_view);
        final View rootViewBg = findViewById(R.id.root_view_bg);
        // A tap on the blank area dismisses the panel, logs the reason to both analytics APIs and
        // reopens the float panel when the floating ball is enabled.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("MemoryAlarm", "Detail_Disappeared", "Disappeared_Reason_BlankArea");
                Map<String, String> map = new ArrayMap<>();
                map.put("Disapeared_Reason", "BlankArea");
                com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Disapeared", map);
                FloatWindowManager.getInstance().hideMemoryDetail();

                if (FloatBallPrefs.isFloatBallEnabled()) {
                    FloatWindowManager.getInstance().showFloatPanel();
                }
            }
        });
        // UNSPECIFIED lets each view report its natural content size, with no limit from a parent
        // or the screen, because the view is not attached yet.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        rootView.measure(spec, spec);
        rootHeight = rootView.getMeasuredHeight();
        rootWidth = rootView.getMeasuredWidth();

        recyclerLayout.measure(spec, spec);
        ballView = findViewById(R.id.float_ball_view);
        ballView.measure(spec, spec);
        ballHeight = ballView.getMeasuredHeight();
        ballWidth = ballView.getMeasuredWidth();

        AlphaAnimation rootAlphaProgress = new AlphaAnimation(0.0f, 1.0f);
        rootAlphaProgress.setDuration(300);
        rootViewBg.startAnimation(rootAlphaProgress);

        // The ball grows from nothing to full size about its own centre over 300 ms.
        ScaleAnimation ballAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ballAnimation.setDuration(300);
        ballView.setAnimation(ballAnimation);

        // Grow the list from the side the floating ball is on
        float ratio;
        // Worked case: with the ball at x = 100 and a root width of 600, the horizontal pivot is
        // 15% from the left; otherwise it is 85%. The vertical pivot of 85% makes the list grow
        // from near its bottom.
        if (FloatBallPrefs.getBallX() < rootWidth) {
            ratio = 0.15f;
        } else {
            ratio = 0.85f;
        }

        ScaleAnimation recyclerAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f,
                Animation.RELATIVE_TO_SELF, ratio, Animation.RELATIVE_TO_SELF, 0.85f);
        recyclerAnimation.setDuration(300);
        recyclerLayout.setAnimation(recyclerAnimation);

        scanTipsText = findViewById(R.id.scan_app_tips);
        boostButton = findViewById(R.id.btn_boost);
        boostButton.setVisibility(VISIBLE);
        ballView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are filtered out, so a double tap does not start two cleans or
                // log the click twice.
                if (!ClickUtils.isFastDoubleClick()) {
                    com.tormerio.commons.utils.Logger.debug("ballView clicked  boosting....");

                    if (FloatBallPrefs.isFloatBallEnabled()) {
                        // The used percent at the moment the boost starts is stored in the
                        // floating ball preferences only when the ball is enabled.
                        FloatBallPrefs.setBoostStartPercent(MemoryScanner.getInstance().getUsedPercent());
                    }

                    // The listener's callbacks do nothing here. What the user sees is driven
                    // entirely by the fixed-length animations in startBoosting, not by the clean's
                    // own progress.
                    boostManager.startClean(new ScanCallbacks.ScanListener() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onProgress(ScanProgress progress) {

                        }

                        @Override
                        public void onResult(List<BoostItemData> result) {

                        }
                    });
                    startBoosting();

                    Analytics.logEvent("MemoryAlarm", "Detail_Boost_Clicked");
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Boost_Clicked");
                }
            }
        });

        // Shows the starting count and percent, which setProgressValue later counts down during a
        // boost.
        setMemoryScanAppTips(scannedApps.size());
        usedPercent = boostManager.getUsedPercent();
        setCurrentMemoryUsedPercent(usedPercent);

        ballBackground = findViewById(R.id.float_ball_bg);
        Drawable ballBackgroundBase = ballBackground.getBackground();
        // The cast requires the layout to give this view a GradientDrawable background; any other
        // drawable type throws ClassCastException. The ball background starts in the palette's
        // first colour and stays hidden until a boost begins.
        ballBackgroundDrawable = (GradientDrawable) ballBackgroundBase;
        ballBackgroundDrawable.setColor(AnimationConfig.colors[0]);
        ballBackground.invalidate();
        ballBackground.setVisibility(View.GONE);

        alarmBottomView = findViewById(R.id.alarm_bottom_view);
        Drawable alarmBottomDrawableBase = alarmBottomView.getBackground();
        alarmBottomDrawable = (GradientDrawable) alarmBottomDrawableBase;
        alarmBottomDrawable.setColor(AnimationConfig.colors[0]);
        alarmBottomView.invalidate();

        appNameLayout = findViewById(R.id.app_name_layout);
        appNameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowManager.getInstance().hideMemoryDetail();
                if (FloatBallPrefs.isFloatBallEnabled()) {
                    SystemUtils.startHomeActivity("floating_window_memory_in");
                    Analytics.logEvent("FloatingWindow", "FloatingWindow_DonePage_MemoryBoost_Clicked");
                    com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_DonePage_MemoryBoost_Clicked");
                } else {
                    SystemUtils.startHomeActivity(null);
                    Map<String, String> map = new ArrayMap<>();
                    map.put("Disapeared_Reason", "Home");
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Disapeared", map);
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Home_Clicked", map);
                }
            }
        });

        com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Viewed", new ArrayMap<String, String>());

        // Decides whether the boost layout or the done layout is shown when the panel opens.
        refreshBoostState();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Menu both dismiss the panel and log the reason. The event is still passed to
        // the superclass, so the return value comes from default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                Analytics.logEvent("MemoryAlarm", "Detail_Disappeared", "Disappeared_Reason_Back");
                FloatWindowManager.getInstance().hideMemoryDetail();
                Map<String, String> map = new ArrayMap<>();
                map.put("Disapeared_Reason", "Back");
                com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Detail_Disapeared", map);
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private void refreshBoostState() {
        View notBoostView = findViewById(R.id.ll_float_mem_not_boost);
        View boostedView = findViewById(R.id.ll_float_mem_boosted);
        // When the scanner holds no items, a scan starts with no listener. This view does not
        // refresh from that scan, because its list was filled earlier in the constructor.
        if (boostManager.getItems().size() == 0) {
            boostManager.startScan(null);
        }
        // The done layout appears only when the floating ball is enabled and the scanner reports
        // that it is not available. The bottom strip then turns white and 20 dp tall, instead of
        // the palette colour and 43 dp used by the boost layout.
        if (FloatBallPrefs.isFloatBallEnabled() && !boostManager.isAvailable()) {
            notBoostView.setVisibility(GONE);
            ballView.setVisibility(GONE);
            boostedView.setVisibility(VISIBLE);
            alarmBottomDrawable.setColor(Color.WHITE);
            alarmBottomView.getLayoutParams().height = DisplayUtils.dpToPx(20);
            findViewById(R.id.rl_explore_now).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemUtils.startHomeActivity("floating_window_done_in");
                    FloatWindowManager.getInstance().hideMemoryDetail();
                    com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_DonePage_ExploreNow_Clicked");
                    Analytics.logEvent("FloatingWindow", "FloatingWindow_DonePage_ExploreNow_Clicked");
                }
            });
            com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_DonePage_Viewed");
            Analytics.logEvent("FloatingWindow", "FloatingWindow_DonePage_Viewed");
        } else {
            notBoostView.setVisibility(VISIBLE);
            ballView.setVisibility(VISIBLE);
            boostedView.setVisibility(GONE);
            alarmBottomDrawable.setColor(AnimationConfig.colors[0]);
            alarmBottomView.getLayoutParams().height = DisplayUtils.dpToPx(43);
        }
    }

    private void startBoosting() {
        if (!scanStarted) {
            scanStarted = true;
            ballBackground.setVisibility(View.VISIBLE);
            // "backColor" makes ObjectAnimator call setBackColor for each frame and step through
            // every colour in the palette. ArgbEvaluator blends each colour channel; plain int
            // blending would produce wrong colours. Renaming setBackColor would stop this
            // animation.
            colorAnimator = ObjectAnimator.ofInt(this, "backColor", AnimationConfig.colors);
            colorAnimator.setDuration(2500L);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.start();

            // "progressValue" is routed to setProgressValue. It moves from 0 to 100 over 2.5 s,
            // easing in and out, in step with the colour animation.
            progressAnimator = ObjectAnimator.ofInt(this, "progressValue", 0, 100);
            progressAnimator.setDuration(2500L);
            progressAnimator.setEvaluator(new IntEvaluator());
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is read back through toString and parsed as an int.
                    // Reaching 100 starts the fade-out that closes the panel.
                    int value = Integer.parseInt(animation.getAnimatedValue().toString());
                    if (value >= 100) {
                        playFinishAnimation();
                    }
                }
            });
            progressAnimator.start();

            // The list items slide away while the progress bar fills.
            animateItemsOut();

            progressBar.setVisibility(VISIBLE);
            boostButton.setVisibility(GONE);
            com.tormerio.commons.utils.Logger.debug("scannedAppList.size:" + scannedApps.size() + " boostManager.getItems():" + boostManager.getItems());
        }
    }

    private void animateItemsOut() {
        // The item count comes from the visible adapter positions. For example, first = 2 and last
        // = 5 gives 4, and the loop then reads child views 0 to 3 by child index, not by adapter
        // position.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int itemCount = lastVisible - firstVisible + 1;

        List<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            View alarmView = recyclerView.getChildAt(i);
            if (alarmView != null) {
                float startingX = alarmView.getX();
                // Each item moves from its current x to the list's left edge minus its own width,
                // so it ends just outside the left side. With 4 items, the 100 ms stagger starts
                // the last one at 300 ms and finishes it at 600 ms.
                final ObjectAnimator displacement = ObjectAnimator.ofObject(alarmView, "x",
                        new FloatEvaluator(), startingX, recyclerView.getX() - alarmView.getWidth());
                displacement.setDuration(300L);
                displacement.setStartDelay(i * 100);

                // Only the last visible item gets the end listener, which clears the data 100 ms
                // after that item's slide ends. If no child views exist, no listener is attached
                // and the animator set starts empty.
                if (i == itemCount - 1) {
                    displacement.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedApps.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            }, 100);
                        }
                    });
                }
                animatorList.add(displacement);
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.start();
    }

    /**
     * Colour, bold and size spans cover only the digits. The plural string is used only when the
     * count is above 1, so 0 and 1 both read as singular. The closing phrase depends on whether
     * the junk scanner is available.
     */
    private void setMemoryScanAppTips(int sarchAppNum) {
        String value = String.valueOf(sarchAppNum);
        SpannableStringBuilder sb = new SpannableStringBuilder(value);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.main_boost_scan_app_tip_number_color));
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.main_boost_scan_app_tip_number_size));
        sb.setSpan(fcs, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(bss, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(ass, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(" ").append(sarchAppNum > 1 ? MBApplication.getContext().getString(R.string.tip_scan_main_apps) : MBApplication.getContext().getString(R.string.tip_scan_main_app)).append(" ");
        if (JunkScanner.getInstance().isAvailable()) {
            sb.append(MBApplication.getContext().getString(R.string.tip_scan_main));
        } else {
            sb.append(MBApplication.getContext().getString(R.string.tip_scan_memory_only));
        }
        scanTipsText.setText(sb);
    }

    private void setCurrentMemoryUsedPercent(float mem) {
        // The value is cut toward zero before display, so 73.9 becomes "73%".
        String percentStr = String.valueOf(Float.valueOf(mem).intValue()) + "%";
        percentText.setText(percentStr);
    }

    private void playFinishAnimation() {
        com.tormerio.commons.utils.Logger.debug("startFinishAnimation ----------");

        // The panel fades from opaque to clear over 500 ms, after a 500 ms delay. The same
        // Animation instance is started on both the ball and the list.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setStartOffset(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade ends, both views are hidden, the boosted toast is shown, the panel
                // is dismissed and the float panel returns if the ball is enabled.
                ballView.setVisibility(GONE);
                recyclerLayout.setVisibility(GONE);

                ToastUtils.showBoostedMemoryToast("RedBall_Dialog_Boost");
                FloatWindowManager.getInstance().hideMemoryDetail();

                if (FloatBallPrefs.isFloatBallEnabled()) {
                    FloatWindowManager.getInstance().showFloatPanel();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ballView.startAnimation(alphaAnimation);
        recyclerLayout.startAnimation(alphaAnimation);
    }

    // Driven by ObjectAnimator through the "progressValue" property
    public void setProgressValue(int progress) {
        // Worked case: at progress 40, with usedPercent 80 and appCount 7, the bar shows 20 of 50,
        // the text shows 80 × 60 / 100 = "48%", and the count is 7 × 60 / 100 = 4 by integer
        // division. At 100, both values reach 0.
        progressBar.setProgress(progress / 2);
        setCurrentMemoryUsedPercent(usedPercent * (100 - progress) / 100);
        int count = appCount * (100 - progress) / 100;
        setMemoryScanAppTips(count);
    }

    // Driven by ObjectAnimator through the "backColor" property
    public void setBackColor(int color) {
        // Changing a drawable's colour does not redraw its view, so each view is invalidated right
        // after its drawable is updated.
        ballBackgroundDrawable.setColor(color);
        ballBackground.invalidate();
        alarmBottomDrawable.setColor(color);
        alarmBottomView.invalidate();
    }

    /**
     * Cancelling stops each animator at its current value, so the progress listener does not start
     * the finish fade. Each animator's update listeners are then removed.
     */
    public void cancelAnimations() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }

        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator.removeAllUpdateListeners();
        }
    }
}
