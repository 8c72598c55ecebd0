/*
 * Draws a robot picture over a filled background in one of several modes. setShowMode picks the
 * mode and onDraw paints it. The animated modes start ValueAnimators whose update callbacks store
 * a progress or alpha value in a volatile field and call invalidate. Each following onDraw
 * rebuilds the picture from those fields. All sizes come from the smaller side measured in
 * onMeasure. An animated frame stacks three layers: the robot on a colored circle, then a check
 * mark or eyes with a varying alpha, then a mask that covers the area just below the circle in the
 * background color.
 */
package com.ralrilin.booster.boost.common.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.ralrilin.booster.R;

/**
 * A robot view that can be displayed in different modes
 *  - A drawable robot image (no animations)
 *  - An appear animation with a bouncing effect, followed by a
 *  flashing check mark.
 *  - A face with flashing eyes.
 */
public class RobotView extends RelativeLayout {

    /**
     * NONE paints only the background and NORMAL paints the still robot; each of the other three
     * starts its own animator when set through setShowMode.
     */
    public enum ShowMode {
        NONE, NORMAL, APPEAR_ANIMATION, SMILE_ANIMATION, DONE_ANIMATION
    }

    private int viewWidth;
    private int viewHeight;

    /**
     * Each of these is cast to BitmapDrawable when drawn, so the resources must load as bitmaps.
     */
    private Drawable robotDrawable;
    private Drawable bigCheckDrawable;
    private Drawable eyesDrawable;

    /**
     * Full-view rectangle filled on every draw; it is built from the first measured size and is
     * not rebuilt on later measures.
     */
    private RectF backgroundRect;

    /**
     * Written by animator callbacks and read by onDraw; the OvershootInterpolator lets these pass
     * 1 briefly before settling at 1.
     */
    private volatile float appearProgress = 0;
    private volatile float bounceProgress = 0;
    /**
     * Set when the check flashing starts, so the bounce callback starts the flash only once per
     * appear run.
     */
    private volatile boolean doneRunning = false;

    /**
     * Alpha from 0 to 0xFF for the flashing check and eyes; both rest at 0xFF whenever no flash
     * runs.
     */
    private volatile int bigCheckAlpha = 0xFF;
    private volatile int eyesAlpha = 0xFF;

    private ShowMode showMode = ShowMode.NONE;

    private Paint paint;

    /**
     * circleRadius is 0.651 of the smaller side, halved; a 700 px side gives about 227.9.
     */
    private int minDimension = 0;
    private float circleRadius = 0;

    /**
     * backGroundColor fills the view and the mask; robotBackgroundColor fills the circle behind
     * the robot.
     */
    private int backGroundColor = 0;
    private int robotBackgroundColor = 0;

    public RobotView(Context context) {
        super(context);
        init();
    }

    public RobotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        backGroundColor = getResources().getColor(R.color.done_background);
        robotBackgroundColor = getResources().getColor(R.color.done_robot_background);

        robotDrawable = getResources().getDrawable(R.mipmap.ad_robot);
        bigCheckDrawable = getResources().getDrawable(R.mipmap.ad_bigcheck);
        eyesDrawable = getResources().getDrawable(R.mipmap.ad_eyes);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        minDimension = (viewWidth > viewHeight) ? viewHeight : viewWidth;

        circleRadius = minDimension * 0.651f / 2;

        // Only the first measure creates this rectangle.
        if (backgroundRect == null) {
            backgroundRect = new RectF(0, 0, viewWidth, viewHeight);
        }

        // Reports the spec sizes as they are, replacing whatever size super computed from the
        // children.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Takes effect on the next draw and also colors the mask, so the background and the mask stay
     * matched.
     */
    public void setBackGroundColor(final int color) {
        this.backGroundColor = color;
    }

    /**
     * NONE and NORMAL start nothing; a repeated call to an animated mode starts a fresh animator
     * alongside any that are still running.
     */
    public void setShowMode(final ShowMode mode) {
        showMode = mode;
        switch (mode) {
            case APPEAR_ANIMATION:
                startAppearAnimation();
                break;
            case SMILE_ANIMATION:
                startSmileAnimation();
                break;
            case DONE_ANIMATION:
                startDoneAnimation();
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is filled first in every mode, so NONE shows only this color.
        paint.setColor(backGroundColor);
        canvas.drawRect(backgroundRect, paint);

        switch (showMode) {
            case NORMAL:
                drawNormal(canvas);
                break;
            case APPEAR_ANIMATION:
                drawAppear(canvas);
                break;
            case SMILE_ANIMATION:
                drawSmile(canvas);
                break;
            case DONE_ANIMATION:
                drawDone(canvas);
                break;
        }
    }

    /**
     * Runs two animators in parallel: appearProgress grows the circle over 500 ms, and
     * bounceProgress lifts the robot and check over 600 ms. The second still overshoots past 1,
     * which starts the check flashing while the mode stays APPEAR_ANIMATION, so drawAppear also
     * reads bigCheckAlpha.
     */
    private void startAppearAnimation() {
        // Reset so that a repeated call restarts from an empty circle and lets the flash fire
        // again.
        appearProgress = 0;
        bounceProgress = 0;
        doneRunning = false;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setInterpolator(new OvershootInterpolator(1f));
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                appearProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();

        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0, 1);
        valueAnimator2.setInterpolator(new OvershootInterpolator(0.5f));
        valueAnimator2.setDuration(600);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bounceProgress = (Float) animation.getAnimatedValue();
                // Start flashing the check mark once the bounce overshoots
                if (bounceProgress > 1 && !doneRunning) {
                    startDoneAnimation();
                }
                invalidate();
            }
        });
        valueAnimator2.start();

    }

    /**
     * Draws the robot at the current progress, then the rising check, then the mask on top, so
     * anything below the circle stays hidden while it moves up.
     */
    private void drawAppear(Canvas canvas) {
        paint.setAlpha(0xff);

        Bitmap robot = createRobotBitmap(robotDrawable, minDimension, appearProgress, bounceProgress);
        canvas.drawBitmap(robot, (viewWidth - robot.getWidth()) / 2, 0, paint);

        Bitmap checkBitmap = ((BitmapDrawable) bigCheckDrawable).getBitmap();
        // The check's width becomes 0.3 of the smaller side.
        checkBitmap = scaleBitmap(checkBitmap, minDimension * 0.3f);
        paint.setAlpha(bigCheckAlpha);

        // The check starts 2.5 sides below its resting spot and rises as the bounce advances; with
        // a 400 px side and a bounce of 0.5 it sits 500 px lower.
        int checkY = (viewHeight - checkBitmap.getHeight()) / 2 - scaleDimension(10) +
                (Float.valueOf((float) minDimension * (1 - bounceProgress) * 2.5f).intValue()) ;
        // The clamp keeps the check's bottom edge inside the view while it is pushed down.
        checkY = Math.min(checkY, viewHeight - checkBitmap.getHeight());
        canvas.drawBitmap(checkBitmap, (viewWidth - checkBitmap.getWidth()) / 2, checkY, paint);
        // Restores full alpha so the mask draws opaque.
        paint.setAlpha(0xff);

        Bitmap maskBitmap = createMaskBitmap(minDimension, appearProgress);
        canvas.drawBitmap(maskBitmap, (viewWidth - maskBitmap.getWidth()) / 2, 0, paint);
    }

    /**
     * Fades 255 to 0 in 130 ms, then repeats 3 times in reverse, giving four legs (255 to 0 to 255
     * to 0 to 255) over 520 ms: two blinks that end opaque.
     */
    private void startDoneAnimation() {
        doneRunning = true;
        bigCheckAlpha = 0xff;
        ValueAnimator bigCheckAnimator = ValueAnimator.ofInt(0xff, 0);
        bigCheckAnimator.setInterpolator(new AccelerateInterpolator());
        bigCheckAnimator.setDuration(130);
        bigCheckAnimator.setRepeatCount(3);
        bigCheckAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bigCheckAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bigCheckAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        bigCheckAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both restore full opacity, so a stopped flash never leaves the
                // check hidden.
                bigCheckAlpha = 0xFF;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bigCheckAlpha = 0xFF;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        bigCheckAnimator.start();
    }

    /**
     * Like drawAppear, but the circle and robot stay at full progress. The check's height still
     * uses bounceProgress: after an appear run it is 1, so the check rests; at its initial 0 the
     * check is clamped to the bottom edge.
     */
    private void drawDone(Canvas canvas) {
        paint.setAlpha(0xff);

        Bitmap robot = createRobotBitmap(robotDrawable, minDimension, 1.0f, 1.0f);
        canvas.drawBitmap(robot, (viewWidth - robot.getWidth()) / 2, 0, paint);

        Bitmap checkBitmap = ((BitmapDrawable) bigCheckDrawable).getBitmap();
        checkBitmap = scaleBitmap(checkBitmap, minDimension * 0.3f);
        int checkY = (viewHeight - checkBitmap.getHeight()) / 2 -  scaleDimension(10) +
                (Float.valueOf((float) minDimension * (1 - bounceProgress) * 2.5f).intValue()) ;
        checkY = Math.min(checkY, viewHeight - checkBitmap.getHeight());

        paint.setAlpha((Float.valueOf((float) bigCheckAlpha)).intValue());
        canvas.drawBitmap(checkBitmap, (viewWidth - checkBitmap.getWidth()) / 2, checkY, paint);
        paint.setAlpha(0xff);

        Bitmap maskBitmap = createMaskBitmap(minDimension, 1);
        canvas.drawBitmap(maskBitmap, (viewWidth - maskBitmap.getWidth()) / 2, 0, paint);

    }

    /**
     * Uses the same four-leg blink as the check flash, applied to eyesAlpha.
     */
    private void startSmileAnimation() {
        eyesAlpha = 0xff;
        ValueAnimator eyesAnimator = ValueAnimator.ofInt(0xff, 0);
        eyesAnimator.setInterpolator(new AccelerateInterpolator());
        eyesAnimator.setDuration(130);
        eyesAnimator.setRepeatCount(3);
        eyesAnimator.setRepeatMode(ValueAnimator.REVERSE);
        eyesAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                eyesAlpha = 0xff;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                eyesAlpha = 0xff;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        eyesAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                eyesAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        eyesAnimator.start();

    }

    /**
     * Draws the full robot, then eyes blinking by eyesAlpha, placed at the check's resting height,
     * then the mask.
     */
    private void drawSmile(Canvas canvas) {
        paint.setAlpha(0xff);

        Bitmap robot = createRobotBitmap(robotDrawable, minDimension, 1.0f, 1.0f);
        canvas.drawBitmap(robot, (viewWidth - robot.getWidth()) / 2, 0, paint);

        Bitmap eyesBitmap = ((BitmapDrawable) eyesDrawable).getBitmap();
        // The eyes' width becomes 0.2567 of the smaller side.
        eyesBitmap = scaleBitmap(eyesBitmap, minDimension * 0.2567f);
        int eyesY = (viewHeight - eyesBitmap.getHeight()) / 2 - scaleDimension(10);
        paint.setAlpha((Float.valueOf((float) eyesAlpha)).intValue());

        canvas.drawBitmap(eyesBitmap, (viewWidth - eyesBitmap.getWidth()) / 2, eyesY, paint);
        paint.setAlpha(0xff);

        Bitmap maskBitmap = createMaskBitmap(minDimension, 1);
        canvas.drawBitmap(maskBitmap, (viewWidth - maskBitmap.getWidth()) / 2, 0, paint);
    }

    /**
     * Draws a circle centered scaleDimension(8) below the bitmap middle. The robot bitmap and the
     * mask both use it, so the cut-out lines up with the colored circle.
     */
    private void drawBackgroundCircle(Canvas canvas, Paint paint, int bitmapDimension, float radius) {
        canvas.drawCircle(bitmapDimension / 2, bitmapDimension / 2 + scaleDimension(8),
                radius, paint);
    }

    private Bitmap createRobotBitmap(Drawable robotDrawable, int bitmapDimension,
                                     float circleProgress, float bounceProgress) {
        // A new bitmap is allocated on each call, and therefore on each animated frame.
        Bitmap bitmap = Bitmap.createBitmap(bitmapDimension, bitmapDimension, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(bitmap);

        Paint colorPaint = new Paint();
        colorPaint.setColor(robotBackgroundColor);
        colorPaint.setAntiAlias(true);
        drawBackgroundCircle(newCanvas, colorPaint, bitmapDimension, circleRadius * circleProgress);
        // While still bouncing, only draw the robot where the circle already is
        if (bounceProgress < 0.93f) {
            // SRC_ATOP draws the robot only over pixels the circle already covers. From a bounce
            // of 0.93 on, the whole robot draws, even outside the circle.
            colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        Bitmap robotBitmap = ((BitmapDrawable) robotDrawable).getBitmap();
        // The robot's width becomes 0.77 of the side.
        robotBitmap = scaleBitmap(robotBitmap, bitmapDimension * 0.77f);

        Bitmap tempRobotBitmap = Bitmap.createBitmap(robotBitmap.getWidth(),
                robotBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempRobotBitmap);
        Paint robotPaint = new Paint();
        robotPaint.setColor(robotBackgroundColor);
        robotPaint.setAntiAlias(true);
        tempCanvas.drawBitmap(robotBitmap, 0, 0, robotPaint);
        // Centered, plus 2.5 sides times the remaining bounce. At 0 the robot falls off the
        // bitmap, at 1 it is centered, and an overshoot to 1.05 lifts it 0.125 sides above center.
        int offsetY = (bitmapDimension - tempRobotBitmap.getHeight()) / 2 + Float.valueOf((float) bitmapDimension * (1 - bounceProgress) * 2.5f).intValue() ;
        newCanvas.drawBitmap(tempRobotBitmap, (bitmapDimension - tempRobotBitmap.getWidth()) / 2, offsetY, colorPaint);

        return bitmap;
    }

    /**
     * Applies the width ratio to both axes, which keeps the aspect ratio; a 200x300 origin scaled
     * to 100 gives 100x150.
     */
    private Bitmap scaleBitmap(Bitmap origin, float finalDimension) {
        final Matrix matrix = new Matrix();
        matrix.postScale(finalDimension/origin.getWidth(), finalDimension/origin.getWidth());
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(),matrix,true);
    }

    /**
     * Builds a bitmap holding a background-colored rectangle under the circle, with the circle cut
     * out of it. Drawn over the robot layer, it covers the robot and check while they sit below
     * the circle.
     */
    private Bitmap createMaskBitmap(int bitmapDimension, float circleProgress) {
        final Paint maskPaint = new Paint();
        maskPaint.setColor(Color.RED);
        maskPaint.setAntiAlias(true);

        Bitmap maskBitmap = Bitmap.createBitmap(bitmapDimension, bitmapDimension, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(maskBitmap);
        drawBackgroundCircle(newCanvas, maskPaint, bitmapDimension, circleRadius * circleProgress);

        // The rectangle is about as wide as the radius, and as tall as the gap from the circle's
        // bottom to the bitmap edge plus a margin; a 700 side gives a width of 227 plus
        // scaleDimension(5) and a gap of 122 plus scaleDimension(10).
        int stickerWidth = Float.valueOf(circleRadius).intValue() + scaleDimension(5);
        final int stickerOffset =
                Float.valueOf(bitmapDimension/2 - circleRadius).intValue() + scaleDimension(10);

        Bitmap robotBitmap = Bitmap.createBitmap(bitmapDimension, bitmapDimension, Bitmap.Config.ARGB_8888);
        Canvas robotCanvas = new Canvas(robotBitmap);
        Paint robotPaint = new Paint();
        robotPaint.setColor(backGroundColor);
        robotPaint.setAntiAlias(true);

        robotCanvas.drawRect((bitmapDimension - stickerWidth) / 2 , bitmapDimension -
                stickerOffset, (bitmapDimension + stickerWidth) / 2 , bitmapDimension, robotPaint);

        // SRC_OUT keeps source pixels only where the destination is transparent and clears the
        // rest. The red circle therefore ends up transparent, and only the part of the rectangle
        // outside it remains.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        newCanvas.drawBitmap(robotBitmap, 0, 0, maskPaint);
        return maskBitmap;
    }

    /**
     * Converts dp to px, then scales by minDimension/700 so offsets follow the view size; 10 dp at
     * density 2 with a 350 side gives 20 times 0.5, which is 10 px. Before measuring, minDimension
     * is 0, so this returns 0.
     */
    private int scaleDimension(int dimension) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dimension, getContext().getResources().getDisplayMetrics()) * minDimension / 700.0f);
    }

    /**
     * Paints straight onto the view canvas with no mask, using a scaleDimension(6) drop for the
     * circle instead of the 8 the bitmap paths use.
     */
    private void drawNormal(Canvas canvas) {
        paint.setColor(robotBackgroundColor);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2 + scaleDimension(6), circleRadius, paint);

        Bitmap robotBitmap = ((BitmapDrawable) robotDrawable).getBitmap();
        robotBitmap = scaleBitmap(robotBitmap, minDimension * 0.77f);

        // The vertical position is centered within minDimension rather than viewHeight.
        canvas.drawBitmap(robotBitmap, (viewWidth - robotBitmap.getWidth()) / 2, (minDimension - robotBitmap.getHeight()) / 2, paint);
    }
}
