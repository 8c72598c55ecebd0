/*
 * Runs the stubborn-junk clean as a full-screen overlay window. The constructor takes the checked
 * apps from JunkScanner, builds the views and listens for incoming calls and home-key presses. It
 * then slides the panel in and starts the animations. cleanNext steps through the apps one at a
 * time and moves on only when two flags are both true: cleanReady, set by the cache clearer's
 * completion or failure callback, and animationReady, set when the icon hide animation ends. After
 * the last app, finishClean stores the summed size, notifies the session tracker and fades the
 * panel before dismiss removes the window. state gates cancelClean, which slides the panel out and
 * dismisses it unless the clean has already finished.
 */
package com.ralrilin.booster.boost.junk;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.broadcast.SystemKeyReceiver;
import com.ralrilin.booster.common.anim.BladeRotateAnimation;
import com.ralrilin.booster.common.view.SmallChipView;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class StubbornJunkFloatWindow extends LinearLayout {

    private WindowManager windowManager;
    private View rootView;
    private View backButton;
    private View titleView;
    private View rightButton;
    private TextView titleLabel;
    private GradientDrawable titleBackground;
    private View topLayout;
    private View stableCircle;
    private View blade;
    private View appIcon;
    private SmallChipView chipView;
    private View bottomLayout;
    private View cancelButton;
    private TextView appNameText;
    private TextView cleanedCountText;
    private TextView totalCountText;
    /**
     * Drives the "backColor" property, that is setBackColor, from the module background color to
     * its end color across the whole run.
     */
    private ValueAnimator backColorAnimator;
    /**
     * Moves chipView's progress from 0 to 100 once per app.
     */
    private ObjectAnimator progressAnimator;
    private AnimationSet iconShowAnimation;
    private AnimationSet iconHideAnimation;
    private AnimationSet topHideAnimation;
    private AlphaAnimation bottomFadeAnimation;
    private BladeRotateAnimation bladeAnimation;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Keeps addView and removeView paired, so show and dismiss each act only once per attachment.
     */
    private boolean isAdded;
    private int currentIndex = 1;// 当前清理的app序号（从1开始）
    /**
     * Gains each app's getSize when that app's hide animation ends, and is written to
     * JunkPreferences in finishClean.
     */
    private long cleanedSize;// 已清理的垃圾大小
    /**
     * Only read by onFailed to pick the message; once set it stays true for the rest of the run.
     */
    private boolean homeKeyPressed;
    /**
     * Both flags start true so the first cleanNext can begin.
     */
    private boolean animationReady = true;
    private boolean cleanReady = true;
    /**
     * Indexed as currentIndex - 1, because currentIndex counts from 1.
     */
    private List<BoostItemData> junkApps;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only a ringing call interrupts the clean; once state is 2, cancelClean changes
            // nothing.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                cancelClean();

                Map<String, String> eventValues = new ArrayMap<>();
                eventValues.put("State", "Interrupt");
                com.tormerio.app.analytics.Analytics.logEvent("StubbornJunk_Clean_Animation", eventValues);
                Analytics.logEvent("StubbornJunk", "Clean_Animation", "State_Interrupt");

                com.tormerio.app.analytics.Analytics.logEvent("Receive_Calls");

            }
        }
    };

    /**
     * One listener is shared by every per-app request; cleanNext adds it before each start, and
     * dismiss removes it.
     */
    private com.tormerio.clean.CleanManager.AccessibilityListener cleanListener = new com.tormerio.clean.CleanManager.AccessibilityListener() {
        @Override
        public void onCompleted() {
            // If the icon animation is still running, this cleanNext call returns without doing
            // anything, and the hide animation's end calls it again later.
            cleanReady = true;
            cleanNext();
        }

        @Override
        public void onFailed(String reason) {
            // The message defaults to an unknown cause and is refined only while accessibility is
            // enabled. A home press picks the home message. With usage access, a foreground app
            // that is not this app and whose package does not contain "setting" is named in the
            // message; otherwise the default stays. Without usage access, the generic locked
            // message is used.
            cleanReady = true;

            String hintText = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_unknown);

            if (PermissionManager.isAccessibilityEnabled()) {

                Logger.debug("isHomeKeyPress: " + homeKeyPressed);

                if (!homeKeyPressed) {
                    if (PermissionManager.isUsageAccessGranted()) {
                        String currentAppPackageName = AppUtils.getForegroundPackage();

                        if (!currentAppPackageName.equals(MBApplication.getInstance().getPackageName()) && !currentAppPackageName.contains("setting")) {
                            String lockingAppName = AppUtils.getAppLabel(AppUtils.getForegroundPackage());
                            hintText = String.format(MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_setting_is_locked_by_app), lockingAppName);
                        }

                    } else {
                        hintText = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_setting_is_locked);
                    }
                } else {
                    hintText = MBApplication.getInstance().getString(R.string.txt_freeze_failed_for_pressed_home);
                }
            }

            Toast.makeText(getContext(), hintText, Toast.LENGTH_LONG).show();

            // A failure for one app ends the whole run rather than skipping to the next app.
            cancelClean();

            Map<String, String> eventValues = new ArrayMap<>();
            eventValues.put("State", "Interrupt");
            com.tormerio.app.analytics.Analytics.logEvent("StubbornJunk_Clean_Animation", eventValues);
            Analytics.logEvent("StubbornJunk", "Clean_Animation", "State_Interrupt");
        }

        @Override
        public void onProgress(int i, int i2, String str) {

        }
    };
    /**
     * Goes from 3 to 0 when the slide-in ends and from 0 to 2 when the last app is done;
     * cancelClean acts only in 3 or 0.
     */
    private int state = 3;// 3: 未开始, 0: 清理中, 2: 已完成

    public StubbornJunkFloatWindow(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        initLayoutParams();

        junkApps = JunkScanner.getInstance().getCheckedApps();
        // The app count sets the total shown and, later, the length of the background color
        // animation.
        initViews(junkApps.size());

        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        SystemKeyReceiver.register();

        MBApplication.sessionTracker.addObserver(this, "SYSTEM_HOME_KEY_PRESSED_SHORT", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                homeKeyPressed = true;
            }
        });

        setBackColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.STUBBORN_JUNK));

        // The animations are built only after the slide-in ends. Until then iconShowAnimation and
        // progressAnimator are null, so cleanNext does nothing and state stays 3.
        slideIn(new Runnable() {
            @Override
            public void run() {
                initAnimations(junkApps.size());

                state = 0;

                startAnimations();
            }
        });
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE draws above other apps, which needs the overlay permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
        // NOT_FOCUSABLE keeps key focus away from this window.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void initViews(int junkAppsSize) {
        // Inflates the layout into this LinearLayout, so the window added later is this view
        // itself.
        LayoutInflater.from(getContext()).inflate(R.layout.float_stubborn_junk_clean, this);

        rootView = findViewById(R.id.float_root_view);

        titleView = rootView.findViewById(R.id.title_view);
        titleView.setVisibility(View.VISIBLE);
        // Casts the title background to GradientDrawable so its color can be changed; a background
        // of any other kind throws here.
        titleBackground = (GradientDrawable) titleView.getBackground();
        titleBackground.setColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.STUBBORN_JUNK));

        backButton = titleView.findViewById(R.id.title_back_button);

        titleLabel = (TextView) titleView.findViewById(R.id.title_label);
        titleLabel.setText(getResources().getString(R.string.txt_stubborn_junk_title));

        rightButton = titleView.findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.INVISIBLE);

        topLayout = rootView.findViewById(R.id.layout_top);

        stableCircle = rootView.findViewById(R.id.stable_circle);

        blade = rootView.findViewById(R.id.blade);

        appIcon = rootView.findViewById(R.id.img_app_icon);
        appIcon.setVisibility(View.INVISIBLE);

        chipView = (SmallChipView) rootView.findViewById(R.id.smallChipView);

        bottomLayout = rootView.findViewById(R.id.layout_bottom);

        appNameText = (TextView) rootView.findViewById(R.id.txt_app_name);
        appNameText.setVisibility(View.INVISIBLE);

        cleanedCountText = (TextView) rootView.findViewById(R.id.cleaned_app_count);

        totalCountText = (TextView) rootView.findViewById(R.id.clean_app_total);

        totalCountText.setText(String.valueOf(junkAppsSize));

        cancelButton = rootView.findViewById(R.id.btn_cancel);// 取消按钮

        // The cancel and back buttons both call cancelClean, and isFastDoubleClick drops quick
        // repeat taps.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    cancelClean();
                    com.tormerio.app.analytics.Analytics.logEvent("StubbornJunk_CleanPage_Cancel_Clicked");
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    cancelClean();
                    com.tormerio.app.analytics.Analytics.logEvent("StubbornJunk_CleanPage_Back_Clicked");
                }
            }
        });

    }

    /**
     * If addView throws, the error is swallowed and isAdded stays false, so a later show tries
     * again and dismiss does nothing.
     */
    public void show() {

        if (!isAdded) {
            try {
                windowManager.addView(this, layoutParams);
                isAdded = true;
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Cleanup runs only while the window is attached. isAdded turns false after removeView, so
     * repeated calls are no-ops. If removeView throws, isAdded stays true and the null check below
     * skips the second listen call.
     */
    public void dismiss() {

        if (isAdded) {
            releaseAnimations();

            MBApplication.sessionTracker.removeObservers(this);

            com.tormerio.clean.CleanManager.getInstance().cacheClearer.stop();

            com.tormerio.clean.CleanManager.getInstance().cacheClearer.removeListener(cleanListener);

            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

            phoneStateListener = null;

            try {
                windowManager.removeView(StubbornJunkFloatWindow.this);
                isAdded = false;
            } catch (Exception ignored) {

            }
        }
    }

    public void setTitleBackColor(int c) {
        titleBackground.setColor(c);
        titleView.invalidate();
    }

    /**
     * Called by backColorAnimator on every frame. The debug alpha lets the content behind show
     * through.
     */
    public void setBackColor(int c) {
        setTitleBackColor(c);
        rootView.setBackgroundColor(c);

        if (com.tormerio.commons.utils.Logger.isDebugging()) {
            rootView.setAlpha(0.8f);
        }
    }

    private void initAnimations(int size) {
        // DURATION is 2000 ms per app, so 3 apps give a 6000 ms background fade, and an empty list
        // gives 0.
        final int DURATION = Long.valueOf(2000L).intValue();

        int animateDuration = DURATION * size;

        backColorAnimator = ObjectAnimator.ofInt(this, "backColor", ThemeColors.getBackgroundColor(ThemeColors.ModuleType.STUBBORN_JUNK), ThemeColors.getEndColor(ThemeColors.ModuleType.STUBBORN_JUNK));
        backColorAnimator.setDuration(animateDuration);
        backColorAnimator.setEvaluator(new ArgbEvaluator());

        int scaleDuration = 350;

        iconShowAnimation = createInterpolatedScaleAlphaSet(0, scaleDuration, 0.0f, 1.0f, 0.0f, 1.0f, new OvershootInterpolator());

        // Hide starts when show ends, waits 1300 ms and lasts 350 ms. With the 350 ms show that
        // makes 2000 ms per app, matching DURATION.
        iconHideAnimation = createInterpolatedScaleAlphaSet(1300, scaleDuration, 1.0f, 0.0f, 1.0f, 0.0f, new AccelerateInterpolator());

        topHideAnimation = createScaleAlphaSet(0, scaleDuration, 1.0f, 0.0f, 1.0f, 0.0f);

        bottomFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        bottomFadeAnimation.setDuration(scaleDuration);

        bladeAnimation = new BladeRotateAnimation(-0.18f);

        progressAnimator = ObjectAnimator.ofInt(chipView, "progress", 0, 100);
        progressAnimator.setDuration(1300);
        // Progress runs from 250 ms to 1550 ms, inside the 2000 ms icon cycle.
        progressAnimator.setStartDelay(250);
        progressAnimator.setEvaluator(new IntEvaluator());
        progressAnimator.addListener(new Animator.AnimatorListener() {
            // Sets chipView's start point only on the first start, using the center of the
            // laid-out topLayout.
            private boolean started;

            @Override
            public void onAnimationStart(Animator animation) {
                if (!started) {
                    started = true;
                    int[] initLocation = new int[]{topLayout.getWidth() / 2,
                            topLayout.getHeight() / 2};
                    chipView.setInitLocation(initLocation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Same as createInterpolatedScaleAlphaSet but with a linear interpolator.
     */
    private AnimationSet createScaleAlphaSet(int offset, int duration, float alphaFrom, float alphaTo,
                                             float scaleFrom, float scaleTo) {
        Interpolator ip = new LinearInterpolator();
        return createInterpolatedScaleAlphaSet(offset, duration, alphaFrom, alphaTo, scaleFrom, scaleTo, ip);
    }

    private AnimationSet createInterpolatedScaleAlphaSet(int offset, int duration, float alphaFrom, float alphaTo,
                                                         float scaleFrom, float scaleTo, Interpolator ip) {
        // The set shares one interpolator with its children, and the duration and offset set on it
        // apply to both scale and alpha. Scaling pivots on the view's center.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(alphaFrom, alphaTo);

        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);

        animationSet.setDuration(duration);
        animationSet.setStartOffset(offset);
        animationSet.setInterpolator(ip);
        return animationSet;
    }

    private void startAnimations() {

        // The background animation runs once over the whole run; the blade and cleanNext carry the
        // per-app steps.
        backColorAnimator.start();

        blade.startAnimation(bladeAnimation);

        cleanNext();
    }

    private void cleanNext() {

        // The null checks stop the chain once releaseAnimations has run. Both flags are cleared
        // here, so the next step waits for both the clear callback and the hide animation to end.
        if (iconShowAnimation != null && progressAnimator != null && cleanReady && animationReady) {

            cleanReady = false;
            animationReady = false;

            // Example: with 2 apps, indexes 1 and 2 are cleaned and index 3 finishes; an empty
            // list finishes on the first call.
            if (currentIndex > junkApps.size()) {
                appIcon.setVisibility(View.INVISIBLE);
                state = 2;
                bladeAnimation.stopAt(0, 0);

                finishClean();
            } else {
                // A failure here is printed and treated as a finished request; the icon, name and
                // counter are still shown for this app.
                try {
                    ArrayList<String> packageList = new ArrayList<>();

                    // Each request covers one package only.
                    packageList.add(junkApps.get(currentIndex - 1).getPackageName());

                    com.tormerio.clean.CleanManager.getInstance().setDebugging(com.tormerio.commons.utils.Logger.isDebugging());

                    // The listener is added before start so the completion or failure of this
                    // request is delivered.
                    com.tormerio.clean.CleanManager.getInstance().cacheClearer.addListener(cleanListener);
                    com.tormerio.clean.CleanManager.getInstance().cacheClearer.start(packageList);

                } catch (Exception e) {
                    e.printStackTrace();
                    cleanReady = true;
                }

                cleanedCountText.setText(String.valueOf(currentIndex));
                appNameText.setText(junkApps.get(currentIndex - 1).getLabel());
                appNameText.setVisibility(View.VISIBLE);

                appIcon.setBackgroundDrawable(junkApps.get(currentIndex - 1).getIcon());
                appIcon.setVisibility(View.VISIBLE);
                appIcon.startAnimation(iconShowAnimation);

                progressAnimator.start();

                iconShowAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // A null field means releaseAnimations has run, so the chain is not
                        // continued.
                        if (iconShowAnimation != null) {
                            appIcon.startAnimation(iconHideAnimation);
                        }
                    }
                });

                iconHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (iconHideAnimation != null) {

                            // The last app's name stays visible after its icon hides.
                            if (currentIndex < junkApps.size()) {
                                appNameText.setVisibility(View.INVISIBLE);
                            } else {
                                appNameText.setVisibility(View.VISIBLE);
                            }
                            appIcon.setVisibility(View.INVISIBLE);

                            // Size is counted and the item is removed from JunkScanner only here.
                            // An app whose failure cancelled the run is skipped because
                            // releaseAnimations nulled iconHideAnimation.
                            cleanedSize = cleanedSize + junkApps.get(currentIndex - 1).getSize();

                            JunkScanner.getInstance().removeItem(junkApps.get(currentIndex - 1));

                            currentIndex = currentIndex + 1;
                            animationReady = true;

                            // Sets animationReady before calling cleanNext; the clear request's
                            // callback must also have set cleanReady.
                            cleanNext();
                        }

                    }
                });
            }
        }

    }

    private void finishClean() {
        // Disables both buttons while the closing animations play; state is already 2, so
        // cancelClean would do nothing anyway.
        backButton.setEnabled(false);
        cancelButton.setEnabled(false);

        JunkScanner.getInstance().prepareSession();

        // Stores the total that StubbornJunkDoneFragment later reads and formats.
        JunkPreferences.getInstance().setLastCleanSize(cleanedSize);

        topLayout.startAnimation(topHideAnimation);

        MBApplication.sessionTracker.sendNotification("STUBBORN_JUNK_CLEAN_DONE");

        topHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The bottom fade starts together with the top hide.
                bottomLayout.startAnimation(bottomFadeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (topHideAnimation != null) {
                    blade.clearAnimation();
                    blade.setVisibility(View.INVISIBLE);
                    stableCircle.clearAnimation();
                    stableCircle.setVisibility(View.INVISIBLE);
                }
            }
        });

        bottomFadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                bottomLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Removes the window 150 ms after the fade ends; getHandler works here because the
                // view is still attached.
                StubbornJunkFloatWindow.this.getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 150);
            }
        });

    }

    /**
     * Returns true only when it began closing; in state 2 it returns false and leaves closing to
     * finishClean.
     */
    public boolean cancelClean() {

        boolean hasClosed = false;

        if (0 == state || 3 == state) {
            releaseAnimations();
            SystemUtils.setCleaning(false);

            slideOut();
            hasClosed = true;
        }

        return hasClosed;
    }

    private void slideIn(Runnable endCallback) {

        // Slides in from the right edge, starting one screen width away, over 300 ms.
        TranslateAnimation ani = new TranslateAnimation(SystemUtils.getDisplayMetrics().widthPixels, 0, 0, 0);
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (endCallback != null) {
                    endCallback.run();
                }

            }
        });

        this.rootView.startAnimation(ani);
    }

    private void slideOut() {

        // Slides out to the right over 300 ms, then dismiss removes the window.
        TranslateAnimation ani = new TranslateAnimation(0, SystemUtils.getDisplayMetrics().widthPixels, 0, 0);
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();

            }
        });

        rootView.startAnimation(ani);
    }

    /**
     * Cancels each animation and nulls its field; cleanNext and the animation listeners test those
     * nulls to stop further steps.
     */
    private void releaseAnimations() {

        if (backColorAnimator != null) {
            backColorAnimator.cancel();
            backColorAnimator.removeAllListeners();
            backColorAnimator = null;
        }

        if (iconShowAnimation != null) {
            iconShowAnimation.cancel();
            iconShowAnimation = null;
        }

        if (iconHideAnimation != null) {
            iconHideAnimation.cancel();
            iconHideAnimation = null;
        }

        if (topHideAnimation != null) {
            topHideAnimation.cancel();
            topHideAnimation = null;
        }

        if (bottomFadeAnimation != null) {
            bottomFadeAnimation.cancel();
            bottomFadeAnimation = null;
        }

        if (bladeAnimation != null) {
            bladeAnimation.cancel();
            bladeAnimation = null;
        }

        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllListeners();
            progressAnimator = null;
        }
    }

}
