/*
 * Shows an animated MaterialProgressDrawable built with a fixed color and a 55dp size value. The
 * drawable is stretched to this view's bounds and drawn over the view's normal content, and it
 * runs only while the view is visible.
 */
package com.ralrilin.booster.boost.appmanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilin.booster.utils.DisplayUtils;

public class MateriaProgressBar extends View {
    private MaterialProgressDrawable indicator;


    public MateriaProgressBar(Context context) {
        this(context, null);
    }

    public MateriaProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MateriaProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        isInEditMode();

        indicator = new MaterialProgressDrawable(Color.parseColor("#00bfa5"), DisplayUtils.dpToPx(55));

        // Makes the drawable's invalidations redraw this view; verifyDrawable below accepts it as
        // this view's own drawable.
        indicator.setCallback(this);

        if (getVisibility() == VISIBLE) indicator.start();
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        indicator.draw(canvas);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Guards against calls that arrive before the constructor has assigned the indicator.
        if (indicator != null) {
            if (visibility == VISIBLE) indicator.start();
            else indicator.stop();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Sizes the drawable to the whole view; for example, a 200x120 view gives bounds
        // 0,0,200,120.
        indicator.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }
}
