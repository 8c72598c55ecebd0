package com.ralrilin.booster.notification.block.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The drawer header the notifications shrink into. AnimatedNotificationGroup starts its
 * animation when its shrink ends; the listener hears the end or a cancel.
 */
public class AnimatedNotificationHeader extends View {

    public interface HeaderAnimationFinishListener {
        void onAnimationFinished();

        void onAnimationCanceled();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HeaderAnimationFinishListener listener;

    public AnimatedNotificationHeader(Context context) {
        this(context, null);
    }

    public AnimatedNotificationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void setOnHeaderAnimationFinishListener(HeaderAnimationFinishListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        setScaleX(0.6f);
        animate().scaleX(1f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
                if (listener != null) {
                    listener.onAnimationCanceled();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                if (!canceled && listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
