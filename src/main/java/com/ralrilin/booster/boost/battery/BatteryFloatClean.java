/*
 * Runs a floating battery-optimization sequence. It slides in from the right, plays an opening
 * circle animation, then steps through the checked apps one at a time, showing each app's icon and
 * name, advancing a circular progress bar and adding the app's estimated minutes to a saved-time
 * counter. The loop lives in killNextApp, which acts only when the per-app animation gate and the
 * force-stop gate are both open; the door animation's end, the kill listener and the inner blade
 * rotation's end each call it again. Once the inner blade rotation has ended, a call that passes
 * the gates stores the result and fades to a done state, and the view then removes its float
 * window. Back presses, incoming calls and force-stop failures end the run early through quit.
 */
package com.ralrilin.booster.boost.battery;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.battery.view.HollowCircleView;
import com.ralrilin.booster.boost.battery.view.RingView;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.broadcast.SystemKeyReceiver;
import com.ralrilin.booster.common.anim.BladeRotateAnimation;
import com.ralrilin.booster.common.view.SeekCircleProgressBar;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 开启加速动画，在此加载。
 */
public class BatteryFloatClean extends LinearLayout {

    /**
     * Static, so every instance shares it and each constructor rewrites it; slideIn, slideOut and
     * the app-name animation use it as their horizontal travel distance.
     */
    public static int screenWidth;
    /**
     * Natural height of the inflated root, measured with unspecified specs so no parent size
     * limits it; being static, the most recently built instance sets it.
     */
    public static int contentHeight;
    /**
     * Once set, later quit calls only reach restartApp and skip the teardown.
     */
    private boolean quitting = false; // 是否消除中
    private boolean running = false; // 是否正在运行动画
    /**
     * Only the values 1 and 2 change behaviour. Mode 1 force-stops each package and restarts the
     * app when the list is used up. Mode 2 scales animations by 0.6, calls startBoost on the
     * monitor and halves each app's minutes.
     */
    private int boostMode;
    /**
     * Also the index into selectedApps of the next app to show; showNextApp reads it before
     * killNextApp increments it.
     */
    private volatile int killedCount = 0; // 当前进程，1, 2, 3... 到 count个为全部都杀掉了
    private volatile int totalCount = 0; // 全部的进程个数
    /**
     * Per-app animation gate: showNextApp clears it and the end of the door close animation sets
     * it again, so killNextApp cannot start the next app in the middle of the current one's
     * animation.
     */
    private volatile boolean repeatAnimationFinished = true; // 动画是否显示完成
    /**
     * False from the start of the blade rotation until the inner rotation ends; killNextApp shows
     * the done state only while it is true.
     */
    private volatile boolean scaleAnimationFinished = true; // 动画是否显示完成
    /**
     * Only mode 1 clears it, just before each force-stop; the kill listener sets it again on
     * completion or failure.
     */
    private volatile boolean accKillFinished = true; // 加速清理是否完成
    private BatteryMonitor boostSettings = BatteryMonitor.getInstance();
    private List<BoostItemData> selectedApps;
    private View cleanView;
    private LinearLayout rootLayout;
    private View titleView;
    private GradientDrawable titleBackground;
    private View titleBackButton;
    private boolean done = false;

    private View appIconLayout;
    private View appNameLayout;
    private View brushAboveLayout;
    private View brushBottomLayout;
    private View appCountLayout;

    private HollowCircleView hollowCircleView;
    private RingView ringView;
    private TextView killCountView;
    private TextView killTotalView;
    private TextView killAppNameView;
    private TextView saveTimeLabelView;
    private TextView saveTimeView;
    private ImageView appIconView;
    private ImageView outCircleView;
    private ImageView innerCircleView;
    private ImageView closedDoorView;
    private SeekCircleProgressBar progressBar;

    private AnimationSet iconAnimation; // 出现动画
    private TranslateAnimation topSlideAnimation; // 刷子滑动;
    private TranslateAnimation bottomSlideAnimation; // 刷子滑动;
    private AnimationSet closedDoorOpenAnimation; // 门打开动画
    private AnimationSet closedDoorCloseAnimation; // 门关闭动画
    private AlphaAnimation fadeOutAnimation; // 消失动画
    private BladeRotateAnimation innerRotateAnimation;
    private BladeRotateAnimation outerRotateAnimation;
    private ValueAnimator backColorAnimator;
    private AnimationSet progressAnimation;
    private ValueAnimator seekAnimator;
    private ValueAnimator saveTimeAnimator;
    /**
     * Last value reported by the seek animator, so a new target animates on from wherever the bar
     * currently is instead of jumping back.
     */
    private int seekProgressValue = 0;
    /**
     * Running sum of minutes passed to addSaveTime; killNextApp stores it in BoostPrefs when the
     * done state is reached.
     */
    private int saveTimeTotal = 0;
    /**
     * Last value reported by the save-time animator, used as the start of the next count-up.
     */
    private int displayedSaveTime = 0;
    /**
     * Multiplies most per-app durations. It must be set before prepareAnimations, because each
     * animation copies its scaled duration when built; at 0.6 a 400 ms fade becomes 240 ms.
     */
    private float animationScale = 1.0f;
    /**
     * True when startBoost skipped the per-app loop; the done fade uses it to choose which
     * analytics event to log.
     */
    private boolean directDone = false;
    private AnimationSet appNameEnterAnimation; // 应用名称入场动画
    private AnimationSet appNameExitAnimation; // 应用名称退场动画
    /**
     * Pixel width of the current app label at the name text size; showAppName sets it and
     * appNameTravel for each app.
     */
    private int appNameWidth;
    private int appNameTravel;
    /**
     * Set by the short home-key observer and never cleared here; onFailed reads it to pick the
     * failure message.
     */
    private boolean homeKeyPressed = false;

    public BatteryFloatClean(Context context, int boostMode) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_battery_clean, this);
        rootLayout = (LinearLayout) findViewById(R.id.rootView);

        // setLayerType exists only from API 11, so older devices skip the hardware layer on the
        // root.
        if (Build.VERSION.SDK_INT >= 11) {
            rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Measuring before any layout gives the layout's own preferred height.
        rootLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = rootLayout.getMeasuredHeight();

        screenWidth = SystemUtils.getDisplayMetrics().widthPixels;

        // initViews must run before setBackColor, which recolors the brush layouts, clean view,
        // hollow circle and title background that initViews looks up.
        initViews();
        selectedApps = boostSettings.getCheckedApps();
        Logger.info("selectedApps:" + selectedApps.size());
        // A checked session starts on the first colour of the sweep; otherwise the view starts on
        // the final colour the done state also uses.
        if (boostSettings.isSessionChecked()) {
            setBackColor(AnimationConfig.colors[0]);
        } else {
            setBackColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
        }

        this.boostMode = boostMode;
        Logger.info("boost_mode:" + boostMode);
        // A listen failure is only printed; the run then continues without the incoming-call
        // interruption.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SystemKeyReceiver.register();
        // The observer only records the key press; the run keeps going, and the flag matters only
        // if a force-stop later fails.
        MBApplication.sessionTracker.addObserver(this, "SYSTEM_HOME_KEY_PRESSED_SHORT", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Logger.info("isHomeKeyPress: " + homeKeyPressed);
                homeKeyPressed = true;
            }
        });

        // startBoost runs only after the 300 ms slide-in ends, so no other animation starts while
        // the root is still moving.
        slideIn(new Runnable() {
            @Override
            public void run() {
                startBoost();
            }
        });
    }

    public boolean isDone() {
        return done;
    }

    private void initViews() {
        cleanView = rootLayout.findViewById(R.id.clean_view);
        appIconLayout = rootLayout.findViewById(R.id.app_icon_layout);
        appIconLayout.setVisibility(View.GONE);
        appNameLayout = rootLayout.findViewById(R.id.app_name_layout);
        appNameLayout.setVisibility(View.GONE);
        brushAboveLayout = rootLayout.findViewById(R.id.layout_brush_above);
        brushBottomLayout = rootLayout.findViewById(R.id.layout_brush_bottom);
        appCountLayout = rootLayout.findViewById(R.id.layout_app_count);
        // 中间两个圈
        hollowCircleView = (HollowCircleView) rootLayout.findViewById(R.id.circle_in_rectangle);
        ringView = (RingView) rootLayout.findViewById(R.id.circle);

        killCountView = (TextView) rootLayout.findViewById(R.id.kill_app_count); // 已清理的数目
        killTotalView = (TextView) rootLayout.findViewById(R.id.kill_app_total); // 一共需要清理的数目
        killAppNameView = (TextView) rootLayout.findViewById(R.id.txt_kill_app_name);
        saveTimeLabelView = (TextView) rootLayout.findViewById(R.id.txt_save_time_label);
        saveTimeView = (TextView) rootLayout.findViewById(R.id.txt_save_time);
        appIconView = (ImageView) rootLayout.findViewById(R.id.img_app_icon);
        outCircleView = (ImageView) rootLayout.findViewById(R.id.out_circle);
        innerCircleView = (ImageView) rootLayout.findViewById(R.id.inner_circle);

        closedDoorView = (ImageView) rootLayout.findViewById(R.id.closed_door);

        progressBar = (SeekCircleProgressBar) rootLayout.findViewById(R.id.seekCircleProgressBar);
        titleView = rootLayout.findViewById(R.id.title_view);
        titleView.setVisibility(VISIBLE);
        // The cast requires the layout's title background to be a GradientDrawable;
        // setTitleBackColor later recolors this same instance.
        titleBackground = (GradientDrawable) titleView.getBackground();
        titleBackground.setColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.BATTERY));

        titleBackButton = titleView.findViewById(R.id.title_back_button);

        // Fast double clicks are ignored. An interrupt is logged only while animations are
        // running, and once the done state is reached the button does nothing.
        titleBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    if (running) {
                        Map<String, String> value = new ArrayMap<>();
                        value.put("State", "Interrupt");
                        com.tormerio.app.analytics.Analytics.logEvent("Battery_Optimize_Animation", value);
                        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Optimize_Animation", "State_Interrupt");
                    }
                    if (!done) {
                        quit();
                    }
                }
            }
        });
        TextView descriptionView = (TextView) titleView.findViewById(R.id.title_label);
        descriptionView.setText(R.string.battery_saver);
        titleView.findViewById(R.id.title_right_button).setVisibility(GONE);
    }

    /**
     * 启动加速动画
     */
    private void startBoost() {
        resetViews();
        // Checks the monitor's current list, not the copy taken in the constructor. With an
        // unchecked session or no apps the loop is skipped and the done state is shown at once.
        if (boostSettings.isSessionChecked() && boostSettings.getCheckedApps().size() > 0) {
            directDone = false;
            // Mode 2 sets the 0.6 scale before prepareAnimations so that the door, brush and icon
            // animations are built with the shorter durations.
            if (boostMode == 2) {
                animationScale = 0.6f;
                prepareAnimations();
                boostSettings.startBoost();
                beginAnimations();
            } else {
                prepareAnimations();
                beginAnimations();
            }
        } else {
            directDone = true;
            selectedApps.clear();
            showDoneAnimation();
            // Runs after showDoneAnimation so it replaces the saved-time text that
            // showDoneAnimation has just set.
            if (boostSettings.isSessionChecked()) {
                showNoRunningApps();
            }
        }
    }

    protected void resetViews() {
        killedCount = 0;
        // totalCount fixes both the loop length and the divisor for the progress percentages.
        totalCount = selectedApps.size();
        killCountView.setText(String.valueOf(killedCount));
        killTotalView.setText(String.valueOf(totalCount));
        // clean view
        cleanView.setBackgroundColor(AnimationConfig.colors[0]);
        appCountLayout.setVisibility(VISIBLE);
        appIconView.setVisibility(GONE);
        ringView.setVisibility(GONE);
        killAppNameView.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        hollowCircleView.setVisibility(GONE);
        brushAboveLayout.setVisibility(GONE);
        brushBottomLayout.setVisibility(GONE);
    }

    private void beginAnimations() {
        Map<String, String> value = new ArrayMap<>();
        value.put("State", "Start");
        com.tormerio.app.analytics.Analytics.logEvent("Battery_Optimize_Animation", value);
        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Optimize_Animation", "State_Start");
        // The back button reads this flag to decide whether to log an interrupt.
        running = true; // 标记正在运行
        // 启动进度条动画
        startProgressAnimation();
        // 启动中间圆形背景动画
        animateInnerCircle();
        // 启动外圆形背景动画
        animateOuterCircle();
        // 启动大光环动画
        animateRingPulse();
    }

    /**
     * 启动内外圆旋转动画
     */
    private void startBladeRotation() {
        // Cleared here and set again only by the inner rotation's end, which is what later lets
        // killNextApp finish the run.
        scaleAnimationFinished = false;
        outerRotateAnimation = new BladeRotateAnimation();
        outCircleView.startAnimation(outerRotateAnimation);
        // The inner blade gets -1.0f while the outer one uses the default constructor; both
        // receive the same stopAt steps from killNextApp.
        innerRotateAnimation = new BladeRotateAnimation(-1.0f);
        innerCircleView.startAnimation(innerRotateAnimation);
        innerRotateAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scaleAnimationFinished = true;
                // Copying the final angles onto the views keeps the blades where they stopped once
                // the animation no longer transforms them.
                ViewUtils.setRotationCompat(innerCircleView, innerRotateAnimation.getCurrentRotation());
                ViewUtils.setRotationCompat(outCircleView, outerRotateAnimation.getCurrentRotation());
                killNextApp();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Called once, from the end of the opening inner-circle chain, together with the blade
     * rotation and the first killNextApp call.
     */
    public void startRotateAnimations() {
        // "backColor" is resolved by name to setBackColor, so renaming that method breaks this
        // animator. The colour sweeps through all of AnimationConfig.colors over the whole run. At scale
        // 1.0 with 5 apps it lasts 1600 × 5 = 8000 ms, and at 0.6 it lasts 960 × 5 = 4800 ms.
        backColorAnimator = ObjectAnimator.ofInt(BatteryFloatClean.this, "backColor", AnimationConfig.colors);
        backColorAnimator.setDuration((Float.valueOf(1600.0f * animationScale)).intValue() * totalCount);
        backColorAnimator.setEvaluator(new ArgbEvaluator());
        backColorAnimator.start();
    }

    /**
     * Reached from the inner circle's end, the blade rotation's end, the posted door runnable and
     * the kill listener's main-thread runnable; synchronized serializes these calls. It does
     * nothing until both gates are open.
     */
    private synchronized void killNextApp() {
        Logger.debug("killing: (" + killedCount + "/" + totalCount + ") isRepeatAnimationFinished:" + repeatAnimationFinished + " isAccKillAppFinished:" + accKillFinished);
        if (repeatAnimationFinished && accKillFinished) {
            if (killedCount < totalCount) {
                Logger.debug("killing: (" + (killedCount + 1) + "/" + totalCount + ")");
                // Both blades get the 1-based step and the total, e.g. step 2 of 3 for the second
                // app.
                innerRotateAnimation.stopAt(killedCount + 1, totalCount);
                outerRotateAnimation.stopAt(killedCount + 1, totalCount);

                // Percent of apps handled so far; with 3 apps the targets are 100/3 = 33, 200/3 =
                // 66 and 300/3 = 100, with integer division truncating.
                animateSeekProgress(((killedCount + 1) * 100) / totalCount);

                int mins = selectedApps.get(killedCount).estimateMinutes();
                // Mode 2 halves with integer division, so an estimate of 5 minutes adds 2.
                addSaveTime(boostMode == 2 ? mins / 2 : mins);

                killCountView.setText(String.valueOf(killedCount + 1));
                String pkgName = selectedApps.get(killedCount).getPackageName();

                if (boostMode == 1) {
                    try {
                        // The gate closes before the force-stopper starts; only the kill listener
                        // reopens it, so the next app waits for this stop to complete or fail.
                        accKillFinished = false;
                        ArrayList<String> pkgs = new ArrayList<>();
                        pkgs.add(pkgName);
                        com.tormerio.clean.CleanManager.getInstance().setDebugging(com.tormerio.commons.utils.Logger.isDebugging());
                        com.tormerio.clean.CleanManager.getInstance().forceStopper.addListener(killListener);
                        com.tormerio.clean.CleanManager.getInstance().forceStopper.start(pkgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // showNextApp reads selectedApps at killedCount, so the increment must come after
                // it.
                showNextApp();
                killedCount++;
            } else {
                // Reached when a call passes the gates after every app has been shown.
                if (boostMode == 1) {
                    SystemUtils.restartApp(false);
                }
            }

            // Checked after either branch. It is true only once the inner blade rotation has
            // ended, and that rotation's end callback calls this method.
            if (scaleAnimationFinished) {
                BoostPrefs.markBatteryOptimized();
                BoostPrefs.setBatterySaveTime(saveTimeTotal);
                Map<String, String> value = new ArrayMap<>();
                value.put("State", "Finish");
                com.tormerio.app.analytics.Analytics.logEvent("Battery_Optimize_Animation", value);
                com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Done_Page_Viewed", "State_Finish");
                showDoneAnimation();
            }
        }
    }

    /**
     * Clears the gate before starting the icon chain; animateHollowCircle's door animation reopens
     * it.
     */
    private void showNextApp() {
        cancelAnimations();
        repeatAnimationFinished = false;
        showAppIcon();
        showAppName();
    }

    /**
     * Reached from startBoost when the loop is skipped, or from killNextApp at the end. In the
     * loop path, the saved time shown below is the value killNextApp has just stored.
     */
    private void showDoneAnimation() {
        Logger.info("launchDoneAnimation");
        // Set immediately, so the back button ignores clicks from here on, even during the fade.
        if (!done) {
            done = true;
        }
        appIconLayout.setVisibility(View.VISIBLE);
        appNameLayout.setVisibility(View.VISIBLE);
        ringView.setVisibility(VISIBLE);
        appCountLayout.setVisibility(View.GONE);
        setSaveTimeTips(BoostPrefs.getBatterySaveTime());
        setBackColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
        // One AlphaAnimation instance drives three views, so they fade together over 500 ms and
        // its single end callback does the teardown.
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(500);
        outCircleView.startAnimation(fadeOutAnimation);
        innerCircleView.startAnimation(fadeOutAnimation);
        progressBar.startAnimation(fadeOutAnimation);
        MBApplication.sessionTracker.sendNotification("CLEAN_BATTERY_FINISHED");
        fadeOutAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                outCircleView.setVisibility(GONE);
                innerCircleView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                ringView.setVisibility(GONE);
                cleanView.setVisibility(View.GONE);
                appIconView.setVisibility(View.GONE);
                ringView.setVisibility(View.GONE);
                killAppNameView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                hollowCircleView.setVisibility(View.GONE);
                brushAboveLayout.setVisibility(View.GONE);
                brushBottomLayout.setVisibility(View.GONE);
                saveTimeLabelView.setVisibility(View.GONE);
                saveTimeView.setVisibility(View.GONE);
                running = false;
                if (directDone) {
                    com.tormerio.app.analytics.Analytics.logEvent("BatteryDirectDone");
                    com.ralrilin.booster.utils.Analytics.logEvent("Battery", "DirectDone");
                } else {
                    com.tormerio.app.analytics.Analytics.logEvent("BatteryDone_Page_Viewed");
                    com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Done_Page_Viewed");
                }
                // Unregisters the call listener the constructor added before the window is
                // removed.
                TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                FloatWindowManager.getInstance().removeBatteryFloat();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * call this method before showing boost animation
     */
    protected void prepareAnimations() {
        // 图标由小变大慢慢出现的动画
        animateHollowCircle();
        // The order is required: animateHollowCircle's end callback starts the slide animations
        // and the door callbacks use the door sets, so all must exist before the first app is
        // shown.
        initSlideAnimations();
        initDoorAnimations();
    }

    /**
     * The top brush moves down and the bottom brush moves up by 61 dp. Both wait 200 ms and run
     * 300 ms at scale 1.0, or 120 ms and 180 ms at 0.6.
     */
    private void initSlideAnimations() {
        // 刷子滑动动画
        topSlideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, DisplayUtils.dpToPx(61));
        topSlideAnimation.setDuration((Float.valueOf(300 * animationScale)).intValue());
        topSlideAnimation.setStartOffset((Float.valueOf(200 * animationScale)).intValue());
        topSlideAnimation.setInterpolator(new AccelerateInterpolator(1.1f));
        bottomSlideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -DisplayUtils.dpToPx(61));
        bottomSlideAnimation.setDuration((Float.valueOf(300 * animationScale)).intValue());
        bottomSlideAnimation.setStartOffset((Float.valueOf(200 * animationScale)).intValue());
        bottomSlideAnimation.setInterpolator(new AccelerateInterpolator(1.1f));
    }

    private void initDoorAnimations() {
        // Open squashes the door vertically to 30% and fades it to half. Close starts from that
        // 0.3 height and shrinks both axes to zero while fading out, so the two play back to back
        // without a jump.
        closedDoorOpenAnimation = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration((Float.valueOf(250 * animationScale)).intValue());
        closedDoorOpenAnimation.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        alphaAnimation.setDuration((Float.valueOf(250 * animationScale)).intValue());
        closedDoorOpenAnimation.addAnimation(alphaAnimation);

        closedDoorCloseAnimation = new AnimationSet(true);
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(1, 0, 0.3f, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation1.setDuration((Float.valueOf(250 * animationScale)).intValue());
        closedDoorCloseAnimation.addAnimation(scaleAnimation1);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.5f, 0.0f);
        alphaAnimation1.setDuration((Float.valueOf(250 * animationScale)).intValue());
        closedDoorCloseAnimation.addAnimation(alphaAnimation1);
    }

    /**
     * After a 200 ms delay the bar fades in and grows from half size to full over 580 ms; these
     * durations do not use animationScale.
     */
    private void startProgressAnimation() {
        progressBar.setBarBackColor(0x66ffffff);
        progressBar.setBarForeColor(0xffffffff);
        progressBar.setBarWidth(10);
        progressAnimation = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(580);
        alphaAnimation.setStartOffset(200);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(580);
        scaleAnimation.setStartOffset(200);
        progressAnimation.addAnimation(alphaAnimation);
        progressAnimation.addAnimation(scaleAnimation);
        progressBar.setVisibility(VISIBLE);
        progressBar.startAnimation(progressAnimation);
    }

    /**
     * After an 80 ms delay the circle overshoots to 1.08 over 300 ms, then settles back over 200
     * ms. Only then does the app loop start, so the first app appears about 580 ms after
     * beginAnimations.
     */
    private void animateInnerCircle() {
        appIconLayout.setVisibility(View.VISIBLE);
        appNameLayout.setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setStartOffset(80);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.08f, 0.8f, 1.08f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);
        innerCircleView.startAnimation(animationSet);
        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.08f, 1.0f, 1.08f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(200);
                innerCircleView.startAnimation(scaleAnimation1);
                scaleAnimation1.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Both gates start open so that the first killNextApp call goes straight
                        // to the first app.
                        repeatAnimationFinished = true;
                        accKillFinished = true;
                        startBladeRotation();
                        startRotateAnimations();
                        killNextApp();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Same 300 ms overshoot and 200 ms settle as the inner circle, without the delay; its final
     * callback does nothing further.
     */
    private void animateOuterCircle() {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.08f, 0.8f, 1.08f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);
        outCircleView.startAnimation(animationSet);
        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.08f, 1.0f, 1.08f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(200);
                outCircleView.startAnimation(scaleAnimation1);
                scaleAnimation1.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void animateRingPulse() {
        ringView.setVisibility(VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        // Duration and offset are set on the set, so alpha and scale both run 340 ms after a 330
        // ms wait; the 205 ms settle follows.
        animationSet.setDuration(340);
        animationSet.setStartOffset(330);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        ScaleAnimation pulseScaling = new ScaleAnimation(0.8f, 1.08f, 0.8f, 1.08f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(pulseScaling);
        final ScaleAnimation settleAnimation = new ScaleAnimation(1.08f, 1.0f, 1.08f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        settleAnimation.setDuration(205);
        ringView.startAnimation(animationSet);
        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ringView.startAnimation(settleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Builds the per-app chain that showAppIcon starts: icon grow, brush slide, door open, door
     * close. At scale 1.0 one app takes 400 + 200 + 300 + 250 + 250 = 1400 ms; at 0.6 it takes 240
     * + 120 + 180 + 150 + 150 = 840 ms.
     */
    private void animateHollowCircle() {
        iconAnimation = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration((Float.valueOf(400 * animationScale)).intValue());
        alphaAnimation.setStartOffset(0);
        iconAnimation.addAnimation(alphaAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration((Float.valueOf(400 * animationScale)).intValue());
        scaleAnimation.setStartOffset(0);
        iconAnimation.addAnimation(scaleAnimation);
        iconAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Listeners are set on the shared slide and door animations each time this runs,
                // replacing the previous app's listener.
                hollowCircleView.setVisibility(VISIBLE);
                brushAboveLayout.setVisibility(VISIBLE);
                brushBottomLayout.setVisibility(VISIBLE);
                // Only the top slide has a listener, so the bottom brush's end is not waited for;
                // both use the same offset and duration.
                brushAboveLayout.startAnimation(topSlideAnimation);
                brushBottomLayout.startAnimation(bottomSlideAnimation);
                topSlideAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        closedDoorView.setVisibility(View.VISIBLE);
                        brushAboveLayout.setVisibility(View.GONE);
                        brushBottomLayout.setVisibility(View.GONE);
                        appIconView.setVisibility(View.GONE);
                        closedDoorView.startAnimation(closedDoorOpenAnimation);
                        closedDoorOpenAnimation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                closedDoorView.startAnimation(closedDoorCloseAnimation);
                                closedDoorCloseAnimation.setAnimationListener(new AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        closedDoorView.setVisibility(GONE);
                                        // Reopens the per-app gate; if mode 1 is still waiting on
                                        // a force-stop, the kill listener's call will advance the
                                        // loop instead.
                                        repeatAnimationFinished = true;
                                        // Posting moves the call out of this animation callback to
                                        // a later message-loop turn, where killNextApp's
                                        // showNextApp can cancel and rebuild the per-app
                                        // animations.
                                        getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                killNextApp();
                                            }
                                        }, 1);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The label slides in from the right edge to a resting offset, holds, then slides off to the
     * left.
     */
    private void showAppName() {
        killAppNameView.setVisibility(VISIBLE);
        String display = selectedApps.get(killedCount).getLabel();
        killAppNameView.setText(display);
        appNameWidth = Float.valueOf(ViewUtils.measureTextWidth(display, getContext().getResources().getDimensionPixelSize(R.dimen.battery_op_stop_app_name_txt_size))).intValue();
        // Horizontal space left beside the label. With a 1080 px screen and a 280 px label it is
        // 800, so entry runs from 1080 to 400 and exit from 400 to -280.
        appNameTravel = screenWidth - appNameWidth;
        appNameEnterAnimation = new AnimationSet(true);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation1.setInterpolator(new AccelerateInterpolator());
        alphaAnimation1.setDuration((Float.valueOf(animationScale * 120.0f)).intValue());
        alphaAnimation1.setStartOffset(0);
        appNameEnterAnimation.addAnimation(alphaAnimation1);
        appNameExitAnimation = new AnimationSet(true);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation2.setInterpolator(new DecelerateInterpolator());
        // The exit timings are not scaled, so the label stays 480 ms before leaving even in mode
        // 2.
        alphaAnimation2.setDuration(200);
        alphaAnimation2.setStartOffset(480);
        appNameExitAnimation.addAnimation(alphaAnimation2);
        TranslateAnimation translateAnimationEnter = new TranslateAnimation(appNameTravel + appNameWidth, appNameTravel / 2, 0, 0);
        translateAnimationEnter.setInterpolator(new AccelerateInterpolator());
        translateAnimationEnter.setDuration((Float.valueOf(animationScale * 120.0f)).intValue());
        translateAnimationEnter.setStartOffset(0);
        appNameEnterAnimation.addAnimation(translateAnimationEnter);
        TranslateAnimation translateAnimationExit = new TranslateAnimation(appNameTravel / 2, -appNameWidth, 0, 0);
        translateAnimationExit.setInterpolator(new DecelerateInterpolator());
        translateAnimationExit.setDuration(200);
        translateAnimationExit.setStartOffset(480);
        appNameExitAnimation.addAnimation(translateAnimationExit);
        killAppNameView.startAnimation(appNameEnterAnimation);
        appNameEnterAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                killAppNameView.startAnimation(appNameExitAnimation);
                appNameExitAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        killAppNameView.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Stops the previous app's icon, brush, door and name animations and hides those views, so
     * each app starts from the same state.
     */
    private void cancelAnimations() {
        if (closedDoorOpenAnimation != null) {
            closedDoorOpenAnimation.cancel();
        }
        if (closedDoorCloseAnimation != null) {
            closedDoorCloseAnimation.cancel();
        }
        if (iconAnimation != null) {
            iconAnimation.cancel();
        }
        if (topSlideAnimation != null) {
            topSlideAnimation.cancel();
        }
        if (bottomSlideAnimation != null) {
            bottomSlideAnimation.cancel();
        }
        if (closedDoorOpenAnimation != null) {
            closedDoorOpenAnimation.cancel();
        }
        if (appNameEnterAnimation != null) {
            appNameEnterAnimation.cancel();
        }
        if (appNameExitAnimation != null) {
            appNameExitAnimation.cancel();
        }
        appIconView.clearAnimation();
        brushAboveLayout.clearAnimation();
        brushBottomLayout.clearAnimation();
        closedDoorView.clearAnimation();
        killAppNameView.clearAnimation();
        appIconView.setVisibility(GONE);
        brushAboveLayout.setVisibility(GONE);
        closedDoorView.setVisibility(GONE);
        brushBottomLayout.setVisibility(GONE);
        killAppNameView.setVisibility(GONE);
    }

    private void showAppIcon() {
        BoostItemData boostItemData = selectedApps.get(killedCount);
        appIconView.setVisibility(VISIBLE);
        Drawable boostAppIcon = boostItemData.getIcon();
        appIconView.setImageDrawable(boostAppIcon);
        // Starts the chain built in animateHollowCircle, which ends by reopening the per-app gate.
        appIconView.startAnimation(iconAnimation);
    }

    /**
     * setBackColor calls this on every colour-sweep frame.
     */
    public void setTitleBackColor(int color) {
        titleBackground.setColor(color);
        titleView.invalidate();
    }

    /**
     * Each call restarts from the bar's current value. If the bar is at 20 on its way to 33 when
     * the second of 3 apps arrives, the new animator runs from 20 to 66 over 1600 ms, or 960 ms at
     * 0.6.
     */
    public void animateSeekProgress(int progress) {
        if (seekAnimator != null) {
            seekAnimator.cancel();
            seekAnimator.removeAllUpdateListeners();
        }
        // ObjectAnimator finds setSeekProgress by the name "seekProgress", so renaming that setter
        // stops the bar from moving.
        seekAnimator = ObjectAnimator.ofInt(this, "seekProgress", new int[]{seekProgressValue, progress});
        seekAnimator.setDuration((Float.valueOf(1600.0f * animationScale)).intValue());
        seekAnimator.setEvaluator(new IntEvaluator());
        seekAnimator.start();
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekProgressValue = (int) animation.getAnimatedValue();
            }
        });
    }

    /**
     * Called only through the seek animator's property name.
     */
    public void setSeekProgress(int mSeekProgress) {
        progressBar.setProgress(mSeekProgress);
    }

    /**
     * Adds to the running total and counts the display up from its current value. For example,
     * after 10 then 5 minutes, if the display reads 6 when the second call comes, it animates from
     * 6 to 15.
     */
    public void addSaveTime(int time) {
        if (saveTimeAnimator != null) {
            saveTimeAnimator.cancel();
            saveTimeAnimator.removeAllUpdateListeners();
        }
        saveTimeTotal += time;
        // The name "saveTimeTips" binds this animator to setSaveTimeTips.
        saveTimeAnimator = ObjectAnimator.ofInt(this, "saveTimeTips", new int[]{displayedSaveTime, saveTimeTotal});
        saveTimeAnimator.setDuration((Float.valueOf(1600.0f * animationScale)).intValue());
        saveTimeAnimator.setEvaluator(new IntEvaluator());
        saveTimeAnimator.start();
        saveTimeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                displayedSaveTime = (int) animation.getAnimatedValue();
            }
        });
    }

    /**
     * Minutes to text: 125 gives "2 h 5 m" and 60 gives "1 h "; a zero hour or minute part is left
     * out.
     */
    public void setSaveTimeTips(int time) {
        String display = "";
        int hours = time / 60;
        if (hours > 0) {
            display = hours + " h ";
        }
        int mins = time % 60;
        if (mins > 0) {
            display += mins + " m";
        }

        saveTimeView.setText(display);
        saveTimeView.setVisibility(VISIBLE);
        saveTimeLabelView.setText(R.string.battery_op_txt_save_time);
    }

    /**
     * Hides the time and swaps the label text; startBoost calls it after the done state when the
     * session was checked but the app list was empty.
     */
    public void showNoRunningApps() {
        saveTimeView.setVisibility(GONE);
        saveTimeLabelView.setText(R.string.battery_no_running_apps);
    }

    /**
     * restartApp runs on every call, before the guard. Only the first call stops the force-stopper
     * in mode 1, stops animations, slides out and unregisters the call listener.
     */
    public void quit() {
        Logger.info("quit:" + quitting);

        SystemUtils.restartApp(false);
        if (!quitting) {
            quitting = true;
            if (boostMode == 1) {
                try {
                    com.tormerio.clean.CleanManager.getInstance().forceStopper.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stopAnimations();
            slideOut();
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The constructor registers this listener; quit and the end of the done fade
            // unregister it.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    // 从右侧滑入，动画结束后执行 action
    private void slideIn(final Runnable action) {
        // Starts one screen width to the right of its laid-out place and moves into place over 300
        // ms; a null action is allowed.
        TranslateAnimation slideAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
        slideAnimation.setDuration(300);
        slideAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootLayout.startAnimation(slideAnimation);
    }

    private void slideOut() {
        // The window is removed only when the 300 ms slide to the right finishes.
        TranslateAnimation slideAnimation = new TranslateAnimation(0, screenWidth, 0, 0);
        slideAnimation.setDuration(300);
        slideAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FloatWindowManager.getInstance().removeBatteryFloat();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootLayout.startAnimation(slideAnimation);
    }

    /**
     * Cancels every animation, both the opening ones and the per-app ones, so no callback restarts
     * the loop after quitting.
     */
    private void stopAnimations() {
        if (backColorAnimator != null) {
            backColorAnimator.cancel();
            backColorAnimator.removeAllUpdateListeners();
        }
        if (progressAnimation != null) {
            progressAnimation.cancel();
        }
        if (iconAnimation != null) {
            iconAnimation.cancel();
        }
        if (topSlideAnimation != null) {
            topSlideAnimation.cancel();
        }
        if (bottomSlideAnimation != null) {
            bottomSlideAnimation.cancel();
        }
        if (seekAnimator != null) {
            seekAnimator.cancel();
            seekAnimator.removeAllUpdateListeners();
        }
        if (saveTimeAnimator != null) {
            saveTimeAnimator.cancel();
            saveTimeAnimator.removeAllUpdateListeners();
        }
        if (closedDoorOpenAnimation != null) {
            closedDoorOpenAnimation.cancel();
        }
        if (closedDoorCloseAnimation != null) {
            closedDoorCloseAnimation.cancel();
        }
        if (fadeOutAnimation != null) {
            fadeOutAnimation.cancel();
        }
        cancelAnimations();

        // Drops the pending 1 ms killNextApp runnable from the door animation; getHandler is null
        // when the view is detached.
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
        }
        innerCircleView.setVisibility(GONE);
        outCircleView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    /**
     * Called directly and on every frame of the colour sweep through the "backColor" property, so
     * it recolors the brushes, clean view, hollow circle and title together.
     */
    public void setBackColor(int color) {
        brushAboveLayout.setBackgroundColor(color);
        brushBottomLayout.setBackgroundColor(color);
        cleanView.setBackgroundColor(color);
        hollowCircleView.setBackColor(color);
        setTitleBackColor(color);
        // In debugging mode 1 the root is made partly transparent.
        if (com.tormerio.commons.utils.Logger.isDebugging() && boostMode == 1) {
            rootLayout.setAlpha(0.8f);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event.getKeyCode();
        return super.dispatchKeyEvent(event);
    }

    /**
     * onFailed reopens the gate, picks a toast message and quits. onCompleted
     * moves to the main thread before touching views and continuing the loop.
     */
    private com.tormerio.clean.CleanManager.AccessibilityListener killListener = new com.tormerio.clean.CleanManager.AccessibilityListener() {
        @Override
        public void onFailed(String reason) {
            Logger.debug("killFailed");
            accKillFinished = true;
            String msg = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_unknown);
            // Unless accessibility is enabled the unknown-reason message is kept. With it enabled,
            // a recorded home press picks the home message. Otherwise, with usage access the
            // locked-by-app message names the foreground app if that app is neither this package
            // nor one whose name contains "setting"; without usage access the generic locked
            // message is used.
            if (PermissionManager.isAccessibilityEnabled()) {
                Logger.info("isHomeKeyPress: " + homeKeyPressed);
                if (!homeKeyPressed) {
                    if (PermissionManager.isUsageAccessGranted()) {
                        String currentForegroundApp = AppUtils.getForegroundPackage();
                        if (!currentForegroundApp.equals(MBApplication.getInstance().getPackageName()) && !currentForegroundApp.contains("setting")) {
                            msg = String.format(MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_setting_is_locked_by_app), AppUtils.getAppLabel(AppUtils.getForegroundPackage()));
                        }
                    } else {
                        msg = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_setting_is_locked);
                    }
                } else {
                    msg = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_pressed_home);
                }
            }
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            Map<String, String> interrupt = new ArrayMap<>();
            interrupt.put("State", "Interrupt");
            com.tormerio.app.analytics.Analytics.logEvent("Battery_Optimize_Animation", interrupt);
            com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Optimize_Animation", "State_Interrupt");
            // The gate was reopened above, but quit then cancels the animations and pending
            // runnables, so the loop does not continue.
            quit();
        }

        @Override
        public void onProgress(int numOfProcessed, int total, String currentPkgName) {
            // Only logged; progress is driven by onCompleted, not by these counts.
            Logger.verbose("processedCount :" + numOfProcessed + " total:" + total + " pkgName:" + currentPkgName);
        }

        @Override
        public void onCompleted() {
            Logger.verbose("kill Success, count:" + killedCount);
            MBApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose("kill Success, count:" + killedCount);
                    // Reopening the gate lets killNextApp go on to the next app, provided the door
                    // animation for the current app has also ended.
                    accKillFinished = true;
                    killNextApp();
                }
            });
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only a ringing call ends the run; a second ring reaches just restartApp through
            // quit's guard, though the interrupt events are logged again.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //关闭自己
                quit();
                Map<String, String> interrupt = new ArrayMap<>();
                interrupt.put("State", "Interrupt");
                com.tormerio.app.analytics.Analytics.logEvent("Battery_Optimize_Animation", interrupt);
                com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Optimize_Animation", "State_Interrupt");
                com.tormerio.app.analytics.Analytics.logEvent("Receive_Calls");
            }
        }
    };

}
