package com.ralrilin.booster.notification.block.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shield that grows over the guide's phone; its listener hears when it has fully grown.
 */
public class AnimatedShield extends View {

    public interface ShieldAnimationFinishListener {
        void onAnimationFinished();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShieldAnimationFinishListener listener;

    public AnimatedShield(Context context) {
        this(context, null);
    }

    public AnimatedShield(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF44CC55);
        setScaleX(0f);
        setScaleY(0f);
    }

    public void setOnAnimationFinishListener(ShieldAnimationFinishListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        animate().scaleX(1f).scaleY(1f).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(new RectF(0, 0, getWidth(), getHeight()), paint);
    }
}
