/*
 * Draws a floating ball in a system window that shows the device's used-memory percentage. The
 * constructor measures the ball, plays a slide-in then grow-with-overshoot entry animation, and
 * starts a timer. When the timer runs out, a message is posted that asks FloatWindowManager to
 * hide the ball. Dragging moves the window through the params given to setParams. A tap logs
 * analytics, hides the ball and opens the memory detail. A release after a drag animates the
 * window to the nearer screen edge and restarts the timer. Touching the ball cancels the timer.
 */
package com.ralrilin.booster.boost.floating;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.service.monitor.AlarmController;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;

public class FloatBallView extends RelativeLayout {
    /**
     * Static sizes, overwritten by every construction and read by snapToEdge to place the ball
     * flush with the right edge.
     */
    public static int ballWidth;
    public static int ballHeight;

    /**
     * Null until setParams is called. While it is null, dragging and edge snapping do not move the
     * window.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Finger offset inside the view, taken at ACTION_DOWN. It is subtracted from the raw position
     * so the grabbed point stays under the finger.
     */
    private float touchXInView;
    private float touchYInView;
    /**
     * Raw screen coordinates with the status bar height taken off y. The start values are fixed at
     * ACTION_DOWN and the current values follow each move. Both are compared at ACTION_UP to tell
     * a tap from a drag.
     */
    private float currentRawX;
    private float startRawX;
    private float currentRawY;
    private float startRawY;

    private View rootView;
    private View ballView;

    /**
     * Message 0 is the auto-hide request. It is posted by scheduleAutoHide and removed by touches
     * and by hideBall.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    FloatWindowManager.getInstance().hideFloatBall(true);
                    break;
            }
        }
    };

    public FloatBallView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);

        rootView = findViewById(R.id.root_view);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // UNSPECIFIED specs let the views report their natural size before the window is attached,
        // so ballWidth and ballHeight are known for the animation below.
        int w = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);

        rootView.measure(w, h);
        ballView = findViewById(R.id.float_ball_view);
        ballView.measure(w, h);

        ballHeight = ballView.getMeasuredHeight();
        ballWidth = ballView.getMeasuredWidth();

        // The first 200 ms holds the ball at 0.24 scale, since that scale runs from 0.24 to 0.24,
        // while it slides in from ballWidth pixels to the right. The end listener then grows it
        // from 0.24 to full size.
        AnimationSet aset = new AnimationSet(true);

        int duration = 200;
        float scale1 = 0.24f;
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                scale1, scale1, scale1, scale1, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );

        scaleAnimation1.setDuration(duration);
        aset.addAnimation(scaleAnimation1);

        TranslateAnimation tempAnimation = new TranslateAnimation(ballWidth, 0, 0, 0);
        tempAnimation.setDuration(duration);
        aset.addAnimation(tempAnimation);

        // The text is declared final so the listener can reach it. It stays hidden until the
        // growth animation starts, then the auto-hide timer begins.
        final TextView percentText = (TextView) findViewById(R.id.txt_percent);
        percentText.setText(getMemoryUsedPercentString());
        percentText.setVisibility(View.INVISIBLE);

        ballView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);

        aset.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                float scale2 = 0.24f;
                ScaleAnimation scaleAnimation2 = new ScaleAnimation(
                        scale2, 1, scale2, 1, ScaleAnimation.RELATIVE_TO_SELF,
                        0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                );

                scaleAnimation2.setInterpolator(new OvershootInterpolator(2));
                scaleAnimation2.setDuration(200);
                ballView.startAnimation(scaleAnimation2);

                percentText.setVisibility(View.VISIBLE);
                scheduleAutoHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ballView.startAnimation(aset);
    }

    /**
     * Values below 10 keep one decimal, so 7.46 becomes "7.5%". Larger values are truncated, so
     * 83.9 becomes "83%". String.format uses the default locale, so the decimal separator can
     * vary.
     */
    private String getMemoryUsedPercentString() {
        float percentFloat = MemoryScanner.getInstance().getUsedPercent();
        String percentString;
        if (percentFloat < 10) {
            percentString = String.format("%.1f", percentFloat);
        } else {
            percentString = String.valueOf(Float.valueOf(percentFloat).intValue());
        }
        return percentString + "%";
    }

    /**
     * Removing any pending message first keeps a single timer. reminderShowDuration is multiplied
     * by 1000, so it is read in seconds.
     */
    public void scheduleAutoHide() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, AlarmController.reminderShowDuration * 1000);
    }

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
        setLayoutParams(layoutParams);
    }

    public void hideBall(boolean animation) {
        // Cancels auto-hide so the timed message cannot call hide again on a view that is already
        // being removed.
        handler.removeMessages(0);

        if(animation) {
            // The animated path shrinks and fades rootView to nothing over 200 ms, then removes
            // the view when the animation ends. Exceptions from removeView are swallowed,
            // including the case where the view is no longer attached.
            AnimationSet aset = new AnimationSet(true);
            int duration = 200;
            ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                    1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation1.setDuration(duration);
            aset.addAnimation(scaleAnimation1);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(duration);
            aset.addAnimation(alphaAnimation);
            rootView.startAnimation(aset);

            aset.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        WindowManager wm = FloatWindowManager.getInstance().getWindowManager();
                        if (wm != null) {
                            wm.removeView(FloatBallView.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            try {
                WindowManager wm = FloatWindowManager.getInstance().getWindowManager();
                if (wm != null) {
                    wm.removeView(FloatBallView.this);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch cancels the timer. Only the drag path restarts it, through snapToEdge, and
        // the tap path hides the ball instead.
        handler.removeMessages(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchXInView = event.getX();
                touchYInView = event.getY();
                startRawX = event.getRawX();
                // The status bar height is subtracted so y matches the window's y coordinate space
                // used in updatePosition.
                startRawY = event.getRawY() - DisplayUtils.getStatusBarHeight();
                currentRawX = event.getRawX();
                currentRawY = event.getRawY() - DisplayUtils.getStatusBarHeight();
                ballView.setBackgroundResource(R.mipmap.memory_alarm_redball_pressed);
                break;
            case MotionEvent.ACTION_MOVE:
                currentRawX = event.getRawX();
                currentRawY = event.getRawY() - DisplayUtils.getStatusBarHeight();
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                // A tap means the finger moved less than the touch slop on both axes. For example,
                // with a slop of 24 px, moving 10 px in x and 5 px in y counts as a tap.
                if (Math.abs(startRawX - currentRawX) < ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(startRawY - currentRawY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    Analytics.logEvent("MemoryAlarm", "Reminder_Clicked");
                    Analytics.logEvent("MemoryAlarm", "Detail_Viewed");
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Clicked");

                    FloatWindowManager.getInstance().hideFloatBall(true);
                    openBoostPanel();
                } else {
                    snapToEdge();
                }
                ballView.setBackgroundResource(R.mipmap.memory_alarm_redball);
                break;
            default:
                break;
        }
        return true;
    }

    private void updatePosition() {
        if (layoutParams != null) {
            try {
                // The window's top-left is the finger position minus the in-view offset. A failing
                // updateViewLayout is ignored.
                layoutParams.x = (int) (currentRawX - touchXInView);
                layoutParams.y = (int) (currentRawY - touchYInView);
                FloatWindowManager.getInstance().getWindowManager().updateViewLayout(this, layoutParams);
            } catch (Exception e) {
            }
        }
    }

    private void openBoostPanel() {
        FloatWindowManager.getInstance().showMemoryDetail();
    }

    private void snapToEdge() {
        DisplayMetrics dm = SystemUtils.getDisplayMetrics();

        int width = dm.widthPixels;
        int startX = Float.valueOf(currentRawX - touchXInView).intValue();
        // The side is chosen by the finger's x, not the ball's center. For example, on a 1080 px
        // wide screen, a finger at 400 snaps to 0 and a finger at 700 snaps to 1080 minus
        // ballWidth.
        int stopX = currentRawX <= (width / 2) ? 0 : width - ballWidth;
        com.tormerio.commons.utils.Logger.debug("xInScreen:" + currentRawX + " xInView:" + touchXInView
                + " xInScreen - xInView:" + (currentRawX - touchXInView));
        com.tormerio.commons.utils.Logger.debug("startXInScreen:" + startRawX + " xInView:" + touchXInView
                + " startXInScreen - xInView:" + (startRawX - touchXInView));
        com.tormerio.commons.utils.Logger.debug("startX:" + startX + " stopX:" + stopX);

        // ObjectAnimator finds setBallPositionForPinAnimation by this property name and calls it
        // with each interpolated x over 500 ms.
        ValueAnimator xAnimator = ObjectAnimator.ofInt(this, "ballPositionForPinAnimation", startX, stopX);
        xAnimator.setDuration(500);
        xAnimator.setEvaluator(new IntEvaluator());
        xAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        xAnimator.start();
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }
        });
        scheduleAutoHide();
    }

    public void setBallPositionForPinAnimation(int startX) {
        // Frames arriving after the ball stops being shown are skipped, so an animation still
        // running after hideBall does not update a removed view.
        if (layoutParams != null && isShown()) {
            layoutParams.x = startX;
            FloatWindowManager.getInstance().getWindowManager().updateViewLayout(this, layoutParams);
        }
    }
}
