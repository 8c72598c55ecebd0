/*
 * Draws a gauge from a layout made of a dial, a rotating scan ring, a tick scale with a circular
 * value bar, and a pointer. It starts in scanning mode with the ring spinning endlessly. The first
 * setValue fades the scale in and only then animates the bar and pointer to the value; later calls
 * animate straight from the last shown level. Values map linearly onto the arc between minAngle
 * and maxAngle, which come from integer resources. A mask bar tinted with the background color
 * hides the rest of the circle.
 */
package com.ralrilin.booster.boost.common.view;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrilin.booster.R;
import com.ralrilin.booster.common.view.CircularProgressBar;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Logger;

public class DashboardBar extends RelativeLayout
{
    private Paint paint;
    /**
     * Defaults for the arc ends in degrees; init replaces both of them, and the bar width, with
     * integer resources.
     */
    private   float minAngle = -205;
    private   float maxAngle = 25;
    private   int barWidth = 32;

    private ImageView dial;
    private ImageView scanRing;
    private ImageView pointer;
    private ImageView dialScale;
    private CircularProgressBar scaleValueBar;
    private CircularProgressBar starMask;
    private Animation rotateAnimation;
    private Animation alphaAnimation;
    /**
     * Last level drawn by the scale animation, truncated to an int, so the next animation starts
     * where the bar currently is.
     */
    private int scaleValue = 0;
    private int value = 0;
    /**
     * Full-scale value that angleFor divides by, so values run from 0 to 100.
     */
    private int maxValue = 100;
    /**
     * True until the scale's fade-in ends; setValue uses it to choose between showing the scale
     * and animating directly.
     */
    private boolean scanning = true;

    private ValueAnimator scaleAnimator, pointerAnimator;

    public DashboardBar(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        this.init(context);
    }

    public DashboardBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        this.init(context);

    }

    private void init(Context context)
    {
        barWidth = context.getResources().getInteger(R.integer.main_dashboard_white_bar_width);
        Logger.debug("white_bar_width_in_dp:"+barWidth);
        minAngle = context.getResources().getInteger(R.integer.main_dashboard_min_angle);
        maxAngle = context.getResources().getInteger(R.integer.main_dashboard_max_angle);

        LayoutInflater.from(this.getContext()).inflate(R.layout.dashboard, this);

        dial = (ImageView) findViewById(R.id.main_meter_dial);
        scanRing = (ImageView) findViewById(R.id.main_meter_dial_scan_ring);
        pointer = (ImageView) findViewById(R.id.main_meter_pointer);
        dialScale = (ImageView) findViewById(R.id.main_meter_dial_scale);
        scaleValueBar = (CircularProgressBar) findViewById(R.id.main_meter_dial_scale_value_bar);
        starMask = (CircularProgressBar) findViewById(R.id.img_star_mask);
        // The pointer rotates about its horizontal center at 70% of its height. The pivot is set
        // again after each layout because the view's size is not known before then.
        pointer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.setPivotX(v.getWidth() * 0.5f);
                v.setPivotY(v.getHeight() * 0.7f);
            }
        });

        scaleValueBar.setBarWidth(barWidth);
        scaleValueBar.setStartAngle(minAngle - 1);

        // The mask covers the arc outside the [minAngle, maxAngle] range
        starMask.setBarWidth(barWidth + 1);
        // With ends of -205 and 25, the mask starts at 24 and sweeps 131 degrees to 155, which is
        // -205 on the circle. The value bar starts at minAngle - 1, so its first degree lies under
        // the mask.
        starMask.setStartAngle(maxAngle - 1);
        starMask.setSweepAngle(360 + minAngle - maxAngle + 1);

        // Construction always begins in scanning mode.
        startScan();
    }

    public void startScan() {
        scanning = true;
        setPointerAngle(0f);
        this.setBackgroundColor(AnimationConfig.colors[0]);

        dialScale.setVisibility(View.GONE);
        scanRing.setVisibility(View.VISIBLE);
        // Spins from minAngle + 80 through two full turns to 720 + minAngle + 80 every 2000 ms;
        // with a minAngle of -205 that runs from -125 to 595. The pivot matches the pointer's, at
        // half width and 70% height.
        rotateAnimation = new RotateAnimation(minAngle + 90f - 10, 720 + minAngle + 80, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.7f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        scanRing.startAnimation(rotateAnimation);
    }

    /**
     * Called by pointerAnimator through the "pointerAngle" property name, so renaming this method
     * stops the pointer animation. It offsets the arc angle by minAngle: with ends of -205 and 25
     * and a value of 50, angleFor gives 115 and the rotation is -90, while a value of 0 points at
     * minAngle.
     */
    public void setPointerAngle(float value) {
        float pointerAngle = angleFor(value) + minAngle;
        pointer.setPivotX(pointer.getWidth() * 0.5f);
        pointer.setPivotY(pointer.getHeight() * 0.7f);
        pointer.setRotation(pointerAngle);
        invalidate();
    }

    /**
     * Also recolors the mask bar, so the hidden part of the circle matches the new background.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        starMask.setBarForeColor(color);
    }

    /**
     * Besides the view's own animation, cancels the scan and fade animations and stops both value
     * animators, dropping their update listeners.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (rotateAnimation != null)
            rotateAnimation.cancel();
        if (alphaAnimation != null)
            alphaAnimation.cancel();
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
            scaleAnimator.removeAllUpdateListeners();
        }
        if (pointerAnimator != null) {
            pointerAnimator.cancel();
            pointerAnimator.removeAllUpdateListeners();
        }
    }

    /**
     * Scales a value linearly to degrees measured from minAngle; values above maxValue give angles
     * past maxAngle.
     */
    private float angleFor(float value) {
        float angle = (maxAngle - minAngle) * value / maxValue;
        return angle;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * In scanning mode the value is shown after the scale fades in; otherwise it animates at once
     * toward the new target.
     */
    public void setValue(final int pValue)
    {
        value = pValue;
        if(scanning) {
            showScale();
        } else {
            animateToValue();
        }
    }

    /**
     * Stops the scan ring, then fades the scale in over 200 ms. The end callback clears scanning
     * and animates toward whatever value is current by then.
     */
    private void showScale() {
        rotateAnimation.cancel();
        scanRing.setVisibility(View.GONE);
        scanRing.clearAnimation();

        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanning = false;
                alphaAnimation = null;
                animateToValue();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialScale.startAnimation(alphaAnimation);
        dialScale.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels running animators first, so two animations never drive the bar or the pointer at the
     * same time. Both run for 800 ms from the last recorded scaleValue to value, with an overshoot
     * tension of 1.5, so they pass the target briefly before settling.
     */
    private void animateToValue() {
        if (scaleAnimator != null)
            scaleAnimator.cancel();
        if (pointerAnimator != null)
            pointerAnimator.cancel();

        long lDuration = 800;
        // "scaleValue" resolves to setScaleValue(float) through the property name. The update
        // listener also stores the current level in the int field.
        scaleAnimator = ObjectAnimator.ofFloat(this, "scaleValue", scaleValue, value);
        scaleAnimator.setDuration(lDuration);
        scaleAnimator.setEvaluator(new FloatEvaluator());
        scaleAnimator.setInterpolator(new OvershootInterpolator(1.5f));
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scaleValue = Float.valueOf(animation.getAnimatedValue().toString()).intValue();
            }
        });
        scaleAnimator.start();

        pointerAnimator = ObjectAnimator.ofFloat(this, "pointerAngle", scaleValue, value);
        pointerAnimator.setDuration(lDuration);
        pointerAnimator.setEvaluator(new FloatEvaluator());
        pointerAnimator.setInterpolator(new OvershootInterpolator(1.5f));
        pointerAnimator.start();
    }

    /**
     * Property setter for the scale animator; it sets the value bar's sweep to the angle for the
     * value, for example 230 degrees at full scale with ends of -205 and 25.
     */
    public void setScaleValue(float value) {
        float barAngle = angleFor(value);
        scaleValueBar.setSweepAngle(barAngle);
    }
}
