package com.ralrilin.booster.notification.block.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The stack of notifications on the guide's phone: it drops in, shrinks into the header (whose
 * own animation then runs) and finally fades away.
 */
public class AnimatedNotificationGroup extends View {

    public interface GroupAnimationFinishListener {
        void onAnimationFinished();

        void onFinalAnimationFinished();
    }

    private static final int ROW_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GroupAnimationFinishListener listener;

    public AnimatedNotificationGroup(Context context) {
        this(context, null);
    }

    public AnimatedNotificationGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
        setAlpha(0f);
    }

    public void setOnAnimationFinishListener(GroupAnimationFinishListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        setTranslationY(-getHeight() / 2f);
        animate().alpha(1f).translationY(0f).setDuration(600).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }).start();
    }

    public void startShrinkAnimation(final AnimatedNotificationHeader header) {
        setPivotY(0f);
        animate().scaleY(0.2f).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                header.startAnimation();
            }
        }).start();
    }

    public void startFinalAnimation() {
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinalAnimationFinished();
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getHeight() / (float) ROW_COUNT;
        for (int i = 0; i < ROW_COUNT; i++) {
            canvas.drawRect(0, rowHeight * i + 4, getWidth(), rowHeight * (i + 1) - 4, paint);
        }
    }
}
