/*
 * A floating tip view that plays a looping swipe animation across a guide bar, with text chosen
 * per permission type, and hides itself after 4000. It measures its unconstrained size into static
 * fields at construction, overwriting the values from any earlier instance. Animations start on
 * the first global layout because the translation distance depends on child widths, which are zero
 * before layout. A tap, the Back or Menu key, or the dismiss timer all hide the tip through
 * FloatWindowManager.hideAccessibilityTip.
 */
package com.ralrilin.booster.permission;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.common.HandlerTimer;
import com.ralrilin.booster.utils.Logger;

public class PermissionTipView extends RelativeLayout {
    private ImageView guideTail;
    private ImageView guideCircle;
    private ImageView guideBg;
    private ImageView guideHand;
    private TextView tipText;

    /**
     * Natural size from an UNSPECIFIED measure, shared by all instances.
     */
    public static int tipWidth, tipHeight;

    private WindowManager.LayoutParams layoutParams;

    private TranslateAnimation guideTranslate;
    private AnimationSet animationSet;
    private TranslateAnimation tailTranslate;

    private ScaleAnimation scaleDownAnimation;
    private ScaleAnimation scaleUpAnimation;

    /**
     * The inflated layout's root; clicks on it dismiss the tip.
     */
    private View rootView;

    /**
     * Auto-dismiss task, replaced on every startAnimations call.
     */
    private HandlerTimer dismissTask;

    public PermissionTipView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.float_permission_tip, this);
        rootView = findViewById(R.id.root_view);
        guideCircle = (ImageView) findViewById(R.id.iv_guide_circle);
        guideTail = (ImageView) findViewById(R.id.iv_guide_tail);
        guideBg = (ImageView) findViewById(R.id.iv_guide_bg);
        tipText = (TextView) findViewById(R.id.txt_tip);

        rootView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        tipHeight = rootView.getMeasuredHeight();
        tipWidth = rootView.getMeasuredWidth();

        // 点击消失
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowManager.getInstance().hideAccessibilityTip();
            }
        });

        guideHand = (ImageView) findViewById(R.id.iv_guide_hand);

        // Removed after its first call so the animations start only once per layout pass; later
        // restarts go through restartAnimations.
        guideCircle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startAnimations();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    guideCircle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    guideCircle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Keeps the WindowManager parameters and also applies them as this view's own layout
     * parameters.
     */
    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
        setLayoutParams(layoutParams);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug("event:" + event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                FloatWindowManager.getInstance().hideAccessibilityTip();
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * startAnimations builds new animation objects anyway, so the reset only affects the ones
     * being replaced.
     */
    public void restartAnimations() {
        resetAnimations();
        startAnimations();
    }

    /**
     * The hand moves from 0 to the guide bar width minus half the hand width; with a 300 px bar
     * and a 60 px hand that is 270, putting the hand's centre on the bar's right edge.
     */
    public void startAnimations() {
        int offsetX = guideHand.getWidth() / 2;
        int translateX = guideBg.getWidth() - offsetX;
        guideTranslate = new TranslateAnimation(0, translateX, 0, 0);
        guideTranslate.setDuration(1500);
        guideTranslate.setRepeatMode(Animation.RESTART);
        guideTranslate.setRepeatCount(Animation.INFINITE);

        // Sharing the set's interpolator with the hand's translation keeps the tail in step with
        // the hand.
        animationSet = new AnimationSet(true);
        animationSet.setInterpolator(guideTranslate.getInterpolator());
        tailTranslate = new TranslateAnimation(0, translateX, 0, 0);
        // Both scales pivot at the tail's right edge and vertical centre and leave height alone.
        // Their product is the tail's width factor: at mid-run 0.5125 × 20.5 ≈ 10.5, and at the
        // end 1/40 × 40 = 1, so the tail stretches out and shrinks back while sliding.
        scaleUpAnimation = new ScaleAnimation(1, 40, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDownAnimation = new ScaleAnimation(1, 1 / 40f, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(scaleDownAnimation);
        animationSet.addAnimation(scaleUpAnimation);
        animationSet.addAnimation(tailTranslate);

        tailTranslate.setDuration(1500);
        tailTranslate.setRepeatMode(Animation.RESTART);
        tailTranslate.setRepeatCount(Animation.INFINITE);

        scaleUpAnimation.setDuration(1500);
        scaleUpAnimation.setRepeatMode(Animation.RESTART);
        scaleUpAnimation.setRepeatCount(Animation.INFINITE);

        scaleDownAnimation.setDuration(1500);
        scaleDownAnimation.setRepeatMode(Animation.RESTART);
        scaleDownAnimation.setRepeatCount(Animation.INFINITE);

        // The same translation object drives both circle and hand, so they move together.
        guideCircle.startAnimation(guideTranslate);
        guideHand.startAnimation(guideTranslate);
        guideTail.startAnimation(animationSet);

        // Cancelling the old task first means repeated starts push the dismissal back instead of
        // firing early.
        if (dismissTask != null) {
            dismissTask.cancel();
        }
        dismissTask = HandlerTimer.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindowManager.getInstance().hideAccessibilityTip();
            }
        }, 4000);
    }

    /**
     * Cancels the dismiss task without clearing the field, so a later startAnimations simply
     * cancels it again.
     */
    public void stopAnimations() {
        guideCircle.clearAnimation();
        guideHand.clearAnimation();
        guideTail.clearAnimation();
        if(dismissTask != null) {
            dismissTask.cancel();
        }
        if (guideTranslate != null) {
            guideTranslate.cancel();
        }
        if (animationSet != null) {
            animationSet.cancel();
        }
        if (scaleUpAnimation != null) {
            scaleUpAnimation.cancel();
        }
        if (scaleDownAnimation != null) {
            scaleDownAnimation.cancel();
        }
        if (tailTranslate != null) {
            tailTranslate.cancel();
        }
    }

    private void resetAnimations() {
        if (guideTranslate != null) {
            guideTranslate.reset();
        }
        if (animationSet != null) {
            animationSet.reset();
        }
    }

    // 0: accessibility, 1: usage access, 2: notification accessibility
    public void setPermissionTipText(int type) {
    	// Any other type leaves the current text unchanged.
    	switch(type) {
		case 0:
			tipText.setText(MBApplication.getContext().getString(R.string.tip_accessibility));
			break;
		case 1:
			tipText.setText(MBApplication.getContext().getString(R.string.tip_usage_access));
			break;
		case 2:
			tipText.setText(MBApplication.getContext().getString(R.string.notification_tip_accessibility));
			break;
		}
    }
}
