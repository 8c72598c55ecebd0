package com.ralrilin.booster.notification.block.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The row of app icons on the guide's phone: they appear, and at the end fade to show that their
 * notifications are held back.
 */
public class AnimatedHorizontalIcons extends View {

    private static final int ICON_COUNT = 5;
    private static final int[] ICON_COLORS = {0xFFFF5A4B, 0xFFFFB800, 0xFF50D242, 0xFF5AB2FF, 0xFF9C6ADE};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedHorizontalIcons(Context context) {
        this(context, null);
    }

    public AnimatedHorizontalIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0f);
    }

    public void startAnimation() {
        animate().alpha(1f).setDuration(500).start();
    }

    public void startFinalAnimation() {
        animate().alpha(0.3f).setDuration(400).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) ICON_COUNT;
        float radius = Math.min(cellWidth, getHeight()) * 0.35f;
        for (int i = 0; i < ICON_COUNT; i++) {
            paint.setColor(ICON_COLORS[i]);
            canvas.drawCircle(cellWidth * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
