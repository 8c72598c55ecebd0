/*
 * Title bar that slides itself up out of view or back down when its host passes vertical drags to
 * handleTouch, animating translationY over 200 ms. The back button finishes the hosting Activity,
 * and an empty click listener keeps taps from reaching views underneath. handleTouch and the
 * animator listener share the titleBarVisible and animating flags: no new slide starts until
 * onAnimationEnd clears animating. Once lockTouch is called, nothing resets it, so the bar stops
 * sliding for good.
 */
package com.tormerio.affiliateads.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.affiliateads.R;

/**
 * Layout {@link #titleText} will be invisible when user sets a title image
 */
public class AutoHideTitleBar extends RelativeLayout implements ObjectAnimator.AnimatorListener {

    /**
     * Made invisible by useImageBackground and visible again by setBackgroundColor.
     */
    private TextView titleText;
    private boolean titleBarVisible = false;
    private boolean animating = false;
    /**
     * The position of the previous event, updated on every move, so dx and dy are per-event deltas
     * rather than distances from the touch down.
     */
    private float lastX = 0, lastY = 0;
    private boolean touchLocked = false;

    public AutoHideTitleBar(Context context) {
        super(context);
        initViews(context);
    }

    public AutoHideTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AutoHideTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates into this layout, so the title text and back button become its children and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.affiliateads_auto_hide_title_bar, this);
        titleText = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
        //Prevent user click event to pass through title bar
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });
    }

    public void lockTouch() {
        touchLocked = true;
    }

    public void useImageBackground() {
        setBackgroundResource(R.mipmap.affiliateads_titlebar_background);
        titleText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * Always returns false, so the caller's event still reaches other handlers; events are ignored
     * while touch is locked or a slide is running.
     */
    public boolean handleTouch(MotionEvent ev) {
        if (touchLocked || animating) {
            return false;
        }
        int action = ev.getAction();
        float currX = ev.getX();
        float currY = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = currX;
                lastY = currY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: lastY 300, currY 296, lastX 50, currX 53 gives dy 4, dx 3 and an upward
                // pull, so if titleBarVisible is false the bar animates from 0 to -getHeight().
                float dy = Math.abs(currY - lastY);
                float dx = Math.abs(currX - lastX);
                boolean pullDirDown = currY > lastY;
                lastY = currY;
                lastX = currX;
                // A move counts only when sideways travel is under 8 px and vertical travel is
                // over 1 px. Upward pulls act while titleBarVisible is false and downward pulls
                // act while it is true.
                boolean needHide = dx < 8 && dy > 1 && !titleBarVisible && !pullDirDown;
                boolean needShow = dx < 8 && dy > 1 && titleBarVisible && pullDirDown;

                float[] translation = new float[2];
                if (needHide) { // Title bar needs hide
                    translation[0] = 0;
                    translation[1] = -getHeight();
                } else if (needShow) {
                    // The view is made visible before it slides back from -getHeight() to 0.
                    setVisibility(View.VISIBLE);
                    translation[0] = -getHeight();
                    translation[1] = 0;
                } else {
                    break;
                }
                // ObjectAnimator exists only from Honeycomb on; on older versions the flags change
                // but no animation runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY",
                            translation);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(200).start();
                    animator.addListener(this);
                }
                // The flag flips and animating is set as the slide begins, so further moves are
                // ignored until onAnimationEnd.
                titleBarVisible = !titleBarVisible;
                animating = true;
                break;
        }
        return false;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
