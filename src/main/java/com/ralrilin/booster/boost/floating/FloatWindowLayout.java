/*
 * Hosts the floating gauge in a window-manager window and moves it with the finger. A touch that
 * moves less than the touch slop counts as a tap: it logs analytics events and refreshes the
 * floating windows; a larger move slides the window to the nearer screen edge. Window movement
 * needs the WindowManager.LayoutParams handed in through setParams, and every touch also stops,
 * restarts or flips the FloatWaveView's animation.
 */
package com.ralrilin.booster.boost.floating;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.Logger;

public class FloatWindowLayout extends FrameLayout {

    View rootView;

    /**
     * Finger position inside this view at touch-down; subtracting it from the raw position keeps
     * the same point of the window under the finger.
     */
    private float touchOffsetX;

    private float touchOffsetY;

    /**
     * Screen position at touch-down, compared with the release position to tell a tap from a drag.
     */
    private float downRawX;

    private float downRawY;

    /**
     * Latest finger position on screen, with the status bar height subtracted from y.
     */
    public float rawX;

    public float rawY;

    public final FloatWaveView waveView;

    private final RelativeLayout viewGroup;

    private WindowManager.LayoutParams layoutParams;

    public FloatWindowLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_waveview, this);
        rootView = findViewById(R.id.root_view);
        waveView = (FloatWaveView) findViewById(R.id.float_wave_view);
        // The logo flip starts when the layout is created, even before it is added to a window.
        waveView.flipToLogo();
        viewGroup = (RelativeLayout) findViewById(R.id.float_window_view_group);

    }

    public void setParams(WindowManager.LayoutParams layoutParams) {
        // The same params object is kept, so later x and y changes are applied to it and pushed to
        // the window manager.
        this.layoutParams = layoutParams;
        setLayoutParams(layoutParams);
    }

    public void dismiss(boolean withAnimation) {
        try {
            // The warning popup is closed first because it is a separate window that removing this
            // view would leave behind.
            waveView.dismissWarning();
            WindowManager windowManager =
                    FloatWindowManager.getInstance().getWindowManager();
            if (windowManager != null) {
                windowManager.removeView(this);
            }
        } catch (Exception e) {

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                // Raw y is measured from the top of the screen; window y is taken as starting
                // below the status bar, so its height is subtracted.
                downRawY = event.getRawY() - DisplayUtils.getStatusBarHeight();
                rawX = event.getRawX();
                rawY = event.getRawY() - DisplayUtils.getStatusBarHeight();

                // The wave is woken to full opacity and then frozen while the finger is down.
                waveView.resumeIdle();
                waveView.stopWave();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY() - DisplayUtils.getStatusBarHeight();
                // Example: finger at raw x 300 with offset 40 places the window's x at 260.
                updatePosition();
                int[] location = new int[2];
                getLocationOnScreen(location);

                Logger.debug("position[0]" + location[0] + "position[1]" + location[1]);
                break;
            case MotionEvent.ACTION_UP:
                // A move under the touch slop on both axes counts as a tap rather than a drag.
                if (Math.abs(downRawX - rawX) < ViewConfiguration.get(getContext()).getScaledTouchSlop() &&
                        Math.abs(downRawY - rawY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Which analytics events are logged depends on whether the floating ball
                    // setting is on.
                    if (FloatBallPrefs.isFloatBallEnabled()) {
                        com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_Clicked",
                                "Memory_Used", String.valueOf(waveView.getCurrentDisplayedMemPercent()),
                                "Memory_Alert_Showed", waveView.isWarningShowing ? "YES" : "NO");
                        com.ralrilin.booster.utils.Analytics.logEvent("FloatingWindow", "FloatingWindow_Clicked_Memroy_Used",
                                String.valueOf(waveView.getCurrentDisplayedMemPercent()));
                        com.ralrilin.booster.utils.Analytics.logEvent("FloatingWindow", "FloatingWindow_Clicked_Alert_Showed",
                                waveView.isWarningShowing ? "YES" : "NO");
                    } else {
                        com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Clicked");
                        com.ralrilin.booster.utils.Analytics.logEvent("MemoryAlarm", "Reminder_Clicked");
                        com.ralrilin.booster.utils.Analytics.logEvent("MemoryAlarm", "Detail_Viewed");
                    }
                    FloatWindowManager.getInstance().refreshFloats();
                } else {
                    // After a drag the window slides to the left or right edge.
                    snapToEdge();
                }
                // Every release starts the speed-up-and-settle wave run, whether tap or drag.
                waveView.startOvershoot();
                break;
        }
        // Returning true consumes every touch so MOVE and UP events keep arriving here.
        return true;
    }

    private void updatePosition() {
        if (null != layoutParams) {
            try {
                // Exceptions from the window update are caught so a drag on a removed window does
                // not crash.
                layoutParams.x = (int) (rawX - touchOffsetX);
                layoutParams.y = (int) (rawY - touchOffsetY);
                FloatWindowManager.getInstance().getWindowManager()
                        .updateViewLayout(this, layoutParams);
            } catch (Exception e) {
            }
        }
    }

    private void snapToEdge() {
        int screenWidth = SystemUtils.getDisplayMetrics().widthPixels;
        // Animation starts from the window's current x, derived the same way updatePosition sets
        // it.
        int endX = Float.valueOf(rawX - touchOffsetX).intValue();
        int startX;
        // A finger at or left of mid-screen sends the window to x 0, otherwise to the screen
        // width.
        if (rawX <= screenWidth / 2) {
            startX = 0;
        } else {
            startX = screenWidth;
        }
        com.tormerio.commons.utils.Logger.debug("xInScreen:" + rawX + " xInView:" + touchOffsetX + " xInScreen - xInView:" + (rawX - touchOffsetX));
        com.tormerio.commons.utils.Logger.debug("xDownInScreen:" + downRawX + " xInView:" + touchOffsetX + " xDownInScreen - xInView:" + (downRawX - touchOffsetX));
        com.tormerio.commons.utils.Logger.debug("startX:" + endX + " stopX:" + startX);

        // ObjectAnimator finds setBallPositionForPinAnimation by this property name, so renaming
        // either breaks the slide.
        ValueAnimator mPinAnimator = ObjectAnimator.ofInt(this, "ballPositionForPinAnimation",
                new int[]{endX, startX});
        mPinAnimator.setDuration(500);
        mPinAnimator.setEvaluator(new IntEvaluator());
        mPinAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mPinAnimator.start();
    }

    public void setBallPositionForPinAnimation(int x) {
        // Updates stop once the view is no longer shown, so a slide that outlives the window does
        // nothing.
        if (layoutParams != null && isShown()) {
            layoutParams.x = x;
            FloatWindowManager.getInstance().getWindowManager()
                    .updateViewLayout(this, layoutParams);
        }
    }
}
