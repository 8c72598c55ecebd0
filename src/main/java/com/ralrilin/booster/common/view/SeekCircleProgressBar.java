package com.ralrilin.booster.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring of maxProgress sections starting at the top; the first progress sections are drawn in
 * the fore colour, the rest in the back colour. The section ratio is the length of a section
 * against the gap after it; with no ratio set the ring is drawn whole.
 */
public class SeekCircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int barBackColor = 0x66FFFFFF;
    private int barForeColor = 0xFFFFFFFF;
    private int barWidth = 10;
    private int maxProgress = 100;
    private int progress;
    private float sectionRatio;

    public SeekCircleProgressBar(Context context) {
        super(context);
        init();
    }

    public SeekCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setBarBackColor(int color) {
        barBackColor = color;
        invalidate();
    }

    public void setBarForeColor(int color) {
        barForeColor = color;
        invalidate();
    }

    public void setBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    public void setSectionRatio(float ratio) {
        sectionRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = barWidth / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        paint.setStrokeWidth(barWidth);
        if (maxProgress <= 0) {
            return;
        }
        if (sectionRatio <= 0) {
            paint.setColor(barBackColor);
            canvas.drawArc(oval, 0, 360, false, paint);
            paint.setColor(barForeColor);
            canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, paint);
            return;
        }
        float step = 360f / maxProgress;
        float sweep = step * sectionRatio / (sectionRatio + 1);
        for (int i = 0; i < maxProgress; i++) {
            paint.setColor(i < progress ? barForeColor : barBackColor);
            canvas.drawArc(oval, -90 + i * step, sweep, false, paint);
        }
    }
}
