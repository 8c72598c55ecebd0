/*
 * Draws a tick bitmap at the top-left corner with two cover bitmaps layered over it, and animates
 * the covers sideways so that draw places them at changing horizontal offsets. The left cover
 * slides from -22dp to 45dp in 100 ms, then the right cover slides from -23dp to 70dp in 100 ms,
 * played one after the other through an AnimatorSet. Size comes from the tick bitmap, while alpha
 * and color filter come from one shared Paint.
 */
package com.ralrilin.booster.boost.appmanager.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.ralrilin.booster.R;
import com.ralrilin.booster.utils.DisplayUtils;

public class TickDrawable extends Drawable implements Animatable {
    private Bitmap tick, rightCover, leftCover;
    private Paint paint;

    private int leftOffset, rightOffset;

    /**
     * Set only by start and stop, so it stays true after the animation set finishes on its own.
     */
    private Boolean running = false;

    private AnimatorSet animatorSet;

    public TickDrawable(Context context) {

        tick = BitmapFactory.decodeResource(context.getResources(), R.mipmap.tick);

        leftCover = BitmapFactory.decodeResource(context.getResources(), R.mipmap.tick_cover_left2);

        rightCover = BitmapFactory.decodeResource(context.getResources(), R.mipmap.tick_cover_right);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);


        leftOffset = DisplayUtils.dpToPx(-22);
        rightOffset = DisplayUtils.dpToPx(-23);

        ValueAnimator leftAnim = ValueAnimator.ofInt(leftOffset, DisplayUtils.dpToPx(45));
        leftAnim.setDuration(100);
        leftAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the new offset and invalidates so that draw moves the cover;
                // for example, the left cover travels 67dp in total.
                leftOffset = (int) animation.getAnimatedValue();
                TickDrawable.this.invalidateSelf();
            }
        });

        ValueAnimator rightAnim = ValueAnimator.ofInt(rightOffset, DisplayUtils.dpToPx(70));
        rightAnim.setDuration(100);
        rightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rightOffset = (int) animation.getAnimatedValue();
                TickDrawable.this.invalidateSelf();
            }
        });

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(leftAnim, rightAnim);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(tick, 0, 0, paint);
        // The covers are drawn after the tick so they sit on top of it.
        canvas.drawBitmap(leftCover, leftOffset, 0, paint);
        canvas.drawBitmap(rightCover, rightOffset, 0, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return tick.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return tick.getWidth();
    }

    @Override
    public void start() {
        // Resets both covers to their start offsets and redraws before starting, so a second start
        // replays from the beginning.
        leftOffset = DisplayUtils.dpToPx(-22);
        rightOffset = DisplayUtils.dpToPx(-23);
        invalidateSelf();

        animatorSet.start();

        running = true;
    }

    @Override
    public void stop() {
        // AnimatorSet.end jumps the running animations to their end values, so the covers land at
        // 45dp and 70dp rather than stopping midway.
        animatorSet.end();

        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
