/*
 * Draws a six-armed snowflake that grows piece by piece and then turns, driven by a single
 * ValueAnimator started from play. play fills per-step start and end times as fractions of the
 * duration and a rotation threshold. Each animation frame converts the eased value into an elapsed
 * time and invalidates. onDraw then decides, for each of six steps, whether its piece is absent,
 * growing with a 0 to 1 progress, or complete. The center ring, six branches and their twigs are
 * built once, from sizes derived from the screen width, and with drawDirect set every piece is
 * drawn complete.
 */
package com.ralrilin.booster.boost.cpu.view;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.ralrilin.booster.utils.SystemUtils;

/**
 * Description: Draw snowflake
 */
public class SnowGrowView extends View {

    /**
     * Read once when the class loads, so every size below follows the screen width at that moment.
     * With unit 1080, dotRadius is 40, armLength 158 and subArmLength 48.
     */
    private static int unit = SystemUtils.getScreenWidth();
    private static int dotRadius = unit / 27;

    private static int armLength = unit * 22 / 150;
    private static int subArmLength = (armLength * 11) / 36;


    /**
     * Integer arithmetic truncates at each step. With unit 1080, 2160 / 15 = 144, times 49 is
     * 7056, and over 240 gives 29; subStroke then becomes 24, mainDotRadius 14 and subDotRadius
     * 12.
     */
    private static int strokeWidth = (((unit * 2) / 15) * 49) / 240;

    private static int mainStroke = strokeWidth;

    private static int subStroke = (strokeWidth * 17) / 20;

    private static int mainDotRadius = (subStroke * 87) / 144;
    private static int subDotRadius = (subStroke * 74) / 144;

    private SnowCenter centerFlake;
    private SnowBranch branchUp;
    private SnowBranch branchDown;
    private SnowBranch branchRight;
    private SnowBranch branchLeft;
    private SnowBranch branchLowerRight;
    private SnowBranch branchLowerLeft;

    /**
     * Latest animated value, already shaped by the accelerate interpolator.
     */
    private float progress;
    /**
     * Animated value after which the flake starts rotating; set by computeThreshold.
     */
    private float threshold;
    /**
     * Position on the duration scale derived from the eased progress, not wall-clock time; onDraw
     * compares it with the step windows.
     */
    private long elapsed;
    /**
     * Per-step window bounds in milliseconds, keyed 1 to 6.
     */
    private SparseArray<Long> startTimes;
    private SparseArray<Long> endTimes;
    /**
     * Share of the rotation phase, from 0 to 1, updated only while progress is past threshold.
     */
    private float growFraction;
    private boolean drawDirect;

    public SnowGrowView(Context context) {
        super(context);
        initialize();
    }

    public SnowGrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SnowGrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's specs and reports a square of three-eighths of the screen width,
        // which is 405 pixels for a 1080-pixel screen.
        setMeasuredDimension(unit * 9 / 24, unit * 9 / 24);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Moves the origin to the flake center, horizontally centered and 198 pixels down for unit
        // 1080. That leaves room above for the up branch, which reaches armLength above the
        // center, and for its tip dot.
        canvas.translate(getWidth() / 2, armLength + dotRadius);
        if (progress > threshold) {
            // Rotation grows to 240 degrees at the end; a growFraction of 0.5 gives 120 degrees.
            canvas.rotate(growFraction * 240);
        }

        // A step draws its piece complete once elapsed passes the step's end, or growing while
        // elapsed is inside its window; before the window nothing is drawn. Windows overlap, such
        // as those of steps 3 and 4, so several pieces can grow at once.
        if (isFinished(1, elapsed)) {
            centerFlake.draw(canvas);
        } else if (isInWindow(1, elapsed)) {
            float progress = progressOf(1, elapsed);
            centerFlake.drawScaled(canvas, progress);
        }

        if (isFinished(2, elapsed)) {
            branchUp.draw(canvas);
        } else if (isInWindow(2, elapsed)) {
            float progress = progressOf(2, elapsed);
            branchUp.drawGrowing(canvas, progress);
        }

        if (isFinished(3, elapsed)) {
            branchRight.draw(canvas);
        } else if (isInWindow(3, elapsed)) {
            float progress = progressOf(3, elapsed);
            branchRight.drawGrowing(canvas, progress);
        }

        if (isFinished(4, elapsed)) {
            branchLeft.draw(canvas);
        } else if (isInWindow(4, elapsed)) {
            float progress = progressOf(4, elapsed);
            branchLeft.drawGrowing(canvas, progress);
        }

        // Both lower branches share one window and grow together.
        if (isFinished(5, elapsed)) {
            branchLowerLeft.draw(canvas);
            branchLowerRight.draw(canvas);
        } else if (isInWindow(5, elapsed)) {
            float progress = progressOf(5, elapsed);
            branchLowerLeft.drawGrowing(canvas, progress);
            branchLowerRight.drawGrowing(canvas, progress);
        }

        // Checked in the reverse order of the other steps. The window ends where finishing begins,
        // so both conditions never hold at once and the order does not change the result.
        if (isInWindow(6, elapsed)) {
            float progress = progressOf(6, elapsed);
            branchDown.drawGrowing(canvas, progress);
        }

        if (isFinished(6, elapsed)) {
            branchDown.draw(canvas);
        }
    }

    /**
     * Specify whether to draw the finished flake right away, skipping the grow animation.
     * Useful if you wish the flake to be drawn but not animated.
     *
     * @param drawDirect {@code true} to draw the flake directly.
     */
    public void setDrawDirect(boolean drawDirect) {
        this.drawDirect = drawDirect;
    }

    /**
     * Plays the snow growing animation over the specified duration and registers the
     * supplied listener on the animation.
     *
     * @param duration the duration of the grow animation.
     * @param listener the animation listener.
     */
    public ValueAnimator play(final long duration, AnimatorListenerAdapter listener) {
        setStartTimes(duration);
        setEndTimes(duration);
        // Must follow setEndTimes, because the threshold reads the end of step 2.
        computeThreshold(duration);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        // With the accelerating curve the value starts slowly, so early steps take more real time
        // than their share. Step 1 ends at value 0.05, which this curve, t squared, reaches at
        // about 22 percent of the real duration.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(listener);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                if (progress > threshold) {
                    // Rescales the part of the value past threshold to 0..1. With threshold 1/6, a
                    // value of 0.5 gives (0.5 - 1/6) / (5/6) = 0.4.
                    growFraction = (progress - threshold) / (1 - threshold);
                }
                // Maps the eased value back to the step time scale. For duration 3000 and value
                // 0.5, elapsed is 1500, which falls inside the windows of steps 3 and 4.
                elapsed = (long) (duration * progress);
                // Schedules onDraw with the new elapsed time and rotation.
                invalidate();
            }
        });
        animator.start();
        return animator;
    }

    private boolean hasTimings() {
        return startTimes != null && endTimes != null;
    }

    private void initialize() {
        startTimes = new SparseArray<>();
        endTimes = new SparseArray<>();

        centerFlake = new SnowCenter();

        // Branches start slightly beyond the ring's radius: 43 pixels against 40 for unit 1080.
        int dotGap = dotRadius * 12 / 11;

        branchUp = new SnowBranch(0, -dotGap, 0, -armLength);
        branchDown = new SnowBranch(0, dotGap, 0, (int) armLength);
        // Positive y points down on a canvas, so branchRight and branchLeft end below the center
        // at 30 degrees under the horizontal, and the two lower-named branches end above it.
        // Together with the vertical pair this gives six arms 60 degrees apart.
        branchRight = new SnowBranch(
                (int) (dotGap * Math.cos(Math.PI / 6)),
                (int) (dotGap * Math.sin(Math.PI / 6)),
                (int) (armLength * Math.cos(Math.PI / 6)),
                (int) (armLength * Math.sin(Math.PI / 6)));
        branchLeft = new SnowBranch(
                (int) (-dotGap * Math.cos(Math.PI / 6)),
                (int) (dotGap * Math.sin(Math.PI / 6)),
                (int) (-armLength * Math.cos(Math.PI / 6)),
                (int) (armLength * Math.sin(Math.PI / 6)));
        branchLowerRight = new SnowBranch(
                (int) (dotGap * Math.cos(Math.PI / 6)),
                (int) (-dotGap * Math.sin(Math.PI / 6)),
                (int) (armLength * Math.cos(Math.PI / 6)),
                (int) (-armLength * Math.sin(Math.PI / 6)));
        branchLowerLeft = new SnowBranch(
                (int) (-dotGap * Math.cos(Math.PI / 6)),
                (int) (-dotGap * Math.sin(Math.PI / 6)),
                (int) (-armLength * Math.cos(Math.PI / 6)),
                (int) (-armLength * Math.sin(Math.PI / 6)));
    }

    /**
     * Linear share of the step's window. For step 3 with duration 3000 (800 to 1800), an elapsed
     * time of 1300 gives 0.5.
     */
    private float progressOf(int step, long elapsed) {
        long startTime = startTimes.get(step);
        long endTime = endTimes.get(step);
        long duration = endTime - startTime;
        return (float) (elapsed - startTime) / duration;
    }

    /**
     * Inclusive at both ends, so the growing form is drawn with progress 1 exactly at the end
     * time. Never true when drawing directly.
     */
    private boolean isInWindow(int step, long elapsed) {
        return !drawDirect && hasTimings() && elapsed >= startTimes.get(step)
                && elapsed <= endTimes.get(step);
    }

    /**
     * Strictly after the end, so it never overlaps isInWindow; drawDirect short-circuits before
     * the timings are read.
     */
    private boolean isFinished(int step, long elapsed) {
        return drawDirect || elapsed > endTimes.get(step);
    }

    private void computeThreshold(long duration) {
        // With step 2 ending at a quarter of the duration this is 2/3 of 1/4, about 0.167, so
        // rotation begins partway through step 2, which ends at 0.25. For duration 3000 it is
        // exactly 2 * 750 / 9000.
        threshold = 2f * endTimes.get(2) / (3 * duration);
    }

    private void setStartTimes(long duration) {
        // Windows are fractions of the duration, truncated by the casts. For 3000 ms they are:
        // step 1 from 0 to 150, step 2 from 150 to 750, step 3 from 800 to 1800, step 4 from 1000
        // to 2000, step 5 from 1800 to 2800, and step 6 from 2000 to 3000.
        startTimes.put(1, (long) 0);
        startTimes.put(2, (long) (duration / 20f));
        startTimes.put(3, (long) (duration * 4 / 15f));
        startTimes.put(4, (long) (duration / 3f));
        startTimes.put(5, (long) (duration * 3 / 5f));
        startTimes.put(6, (long) (duration * 2 / 3f));
    }

    private void setEndTimes(long duration) {
        endTimes.put(1, (long) (duration / 20f));
        endTimes.put(2, (long) (duration / 4f));
        endTimes.put(3, (long) (duration * 9 / 15f));
        endTimes.put(4, (long) (duration * 2 / 3f));
        endTimes.put(5, (long) (duration * 14 / 15f));
        endTimes.put(6, (long) duration);
    }

    /**
     * A snowflake arm drawn at an angle protruding from the center of the
     * flake.
     */
    private static class SnowBranch {
        private int originX;
        private int originY;
        private int tipX;
        private int tipY;

        /**
         * Full vector from origin to tip; its halves locate the midpoint where both twigs attach.
         */
        private int dx;
        private int dy;
        private int halfDx;
        private int halfDy;
        private int midX;
        private int midY;
        private Paint linePaint;
        private Paint dotPaint;
        private SnowTwig leftArm;

        private SnowTwig rightArm;

        private Direction direction;

        public SnowBranch(int originX, int originY, int tipX, int tipY) {
            this.originX = originX;
            this.originY = originY;
            this.tipX = tipX;
            this.tipY = tipY;

            // Order matters: createArms reads midX, midY and direction, so the offsets and
            // direction must be set first.
            computeOffsets();
            createPaints();
            computeDirection();
            createArms();
        }

        public void drawGrowing(final Canvas canvas, final float progress) {
            canvas.drawLine(originX, originY, originX + progress * dx, originY + progress * dy,
                    linePaint);
            canvas.drawCircle(originX + progress * dx, originY + progress * dy, mainDotRadius,
                    dotPaint);

            // Twigs appear once the branch is past 0.46. SnowTwig rescales from 0.4, so the twigs
            // start at 10 percent of their length and reach full length together with the branch.
            if (progress > 0.46) {
                leftArm.drawGrowing(canvas, progress);
                rightArm.drawGrowing(canvas, progress);
            }
        }

        public void draw(final Canvas canvas) {
            canvas.drawLine(originX, originY, tipX, tipY, linePaint);
            canvas.drawCircle(tipX, tipY, mainDotRadius, dotPaint);

            leftArm.draw(canvas);
            rightArm.draw(canvas);
        }

        private void createArms() {
            leftArm = new SnowTwig(midX, midY, direction, SnowTwig.Side.LEFT);
            rightArm = new SnowTwig(midX, midY, direction, SnowTwig.Side.RIGHT);
        }

        private void computeOffsets() {
            dx = tipX - originX;
            dy = tipY - originY;
            halfDx = (int) (dx * 0.5f);
            halfDy = (int) (dy * 0.5f);
            midX = originX + halfDx;
            midY = originY + halfDy;
        }

        /**
         * Classifies the branch by the signs of dx and dy, with y growing downward; branchRight,
         * for example, gets DOWN_RIGHT.
         */
        private void computeDirection() {
            if (dx > 0 && dy < 0)
                direction = Direction.UP_RIGHT;
            else if (dx < 0 && dy < 0)
                direction = Direction.UP_LEFT;
            else if (dx > 0 && dy > 0)
                direction = Direction.DOWN_RIGHT;
            else if (dx < 0 && dy > 0)
                direction = Direction.DOWN_LEFT;
            else if (dx == 0 && dy < 0)
                direction = Direction.UP;
            else if (dx == 0 && dy > 0)
                direction = Direction.DOWN;
        }

        private void createPaints() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setColor(Color.WHITE);
            linePaint.setAntiAlias(true);
            // Gives the branch line its thickness; the tip dot is a separate filled circle of
            // mainDotRadius.
            linePaint.setStrokeWidth(strokeWidth);

            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(Color.WHITE);
            dotPaint.setAntiAlias(true);
        }

        private enum Direction {
            UP_RIGHT,
            UP_LEFT,
            DOWN_RIGHT,
            DOWN_LEFT,
            UP,
            DOWN
        }
    }

    private static class SnowTwig {

        // angles of 75, 105 and 45 degrees in radians
        private static final double cos75 = Math.cos(1.308996938995747);
        private static final double sin75 = Math.sin(1.308996938995747);
        private static final double sin105 = Math.sin(1.832595714594046);
        private static final double cos105 = Math.cos(1.832595714594046);
        private static final double sin45 = Math.sin(0.7853981633974483);

        /**
         * Attachment point, the midpoint of the parent branch.
         */
        private int originX;
        private int originY;
        private SnowBranch.Direction direction;
        private Side side;
        private int dx;
        private int dy;
        private Paint dotPaint;
        private Paint linePaint;

        private int endX;

        private int endY;

        public SnowTwig(int originX, int originY, SnowBranch.Direction direction, Side side) {
            this.originX = originX;
            this.originY = originY;
            this.direction = direction;
            this.side = side;

            createPaints();
        }

        private void createPaints() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(subStroke);
            linePaint.setAntiAlias(true);

            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(Color.WHITE);
            dotPaint.setAntiAlias(true);

            // Runs from the constructor after direction and side are assigned, which computeEnd
            // needs; computeOffsets then uses the end point it produced.
            computeEnd();
            computeOffsets();
        }

        public void drawGrowing(final Canvas canvas, final float progress) {
            // Maps branch progress from 0.4..1 to 0..1, so a progress of 0.7 gives 0.5, half the
            // twig length.
            float normalizedProgress = (progress - 0.4f) / 0.6f;

            canvas.drawLine(originX, originY, originX + normalizedProgress * dx,
                    originY + normalizedProgress * dy, linePaint);
            canvas.drawCircle(originX + normalizedProgress * dx, originY + normalizedProgress * dy,
                    subDotRadius, dotPaint);
        }

        public void draw(final Canvas canvas) {
            canvas.drawLine(originX, originY, endX, endY, linePaint);
            canvas.drawCircle(endX, endY, subDotRadius, dotPaint);
        }

        private void computeOffsets() {
            dx = endX - originX;
            dy = endY - originY;
        }

        private void computeEnd() {
            // Each twig leaves the branch 45 degrees to either side. For a DOWN_RIGHT branch, 30
            // degrees below horizontal, the LEFT twig points 75 degrees below horizontal and the
            // RIGHT twig 15 degrees above it, since sin105 is about 0.966 and cos105 about -0.259.
            // With subArmLength 48, the end offsets are about (12, 46) and (46, -12).
            if (direction == SnowBranch.Direction.UP_RIGHT) {
                if (side == Side.LEFT) {
                    endX = (int) (originX + cos75 * subArmLength);
                    endY = (int) (originY - sin75 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (originX + sin105 * subArmLength);
                    endY = (int) (originY - cos105 * subArmLength);
                }
            } else if (direction == SnowBranch.Direction.UP_LEFT) {
                if (side == Side.LEFT) {
                    endX = (int) (originX - sin105 * subArmLength);
                    endY = (int) (originY - cos105 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (originX - cos75 * subArmLength);
                    endY = (int) (originY - sin75 * subArmLength);
                }
            } else if (direction == SnowBranch.Direction.DOWN_LEFT) {
                if (side == Side.LEFT) {
                    endX = (int) (originX - cos75 * subArmLength);
                    endY = (int) (originY + sin75 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (originX - sin105 * subArmLength);
                    endY = (int) (originY + cos105 * subArmLength);
                }
            } else if (direction == SnowBranch.Direction.DOWN_RIGHT) {
                if (side == Side.LEFT) {
                    endX = (int) (originX + cos75 * subArmLength);
                    endY = (int) (originY + sin75 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (originX + sin105 * subArmLength);
                    endY = (int) (originY + cos105 * subArmLength);
                }
            } else if (direction == SnowBranch.Direction.UP) {
                // The vertical branches built in initialize lie on x = 0, so the end x is the
                // offset alone. That is about 34 pixels either way for subArmLength 48, placing
                // the twigs 45 degrees to each side of the branch.
                if (side == Side.LEFT) {
                    endX = (int) (-sin45 * subArmLength);
                    endY = (int) (originY - sin45 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (sin45 * subArmLength);
                    endY = (int) (originY - sin45 * subArmLength);
                }
            } else if (direction == SnowBranch.Direction.DOWN) {
                if (side == Side.LEFT) {
                    endX = (int) (-sin45 * subArmLength);
                    endY = (int) (originY + sin45 * subArmLength);
                } else if (side == Side.RIGHT) {
                    endX = (int) (sin45 * subArmLength);
                    endY = (int) (originY + sin45 * subArmLength);
                }
            }
        }

        public enum Side {
            LEFT,
            RIGHT
        }
    }

    /**
     * The ring drawn at the center of the snowflake.
     */
    private static class SnowCenter {
        private Paint paint;
        private boolean filled;

        public SnowCenter() {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            // Stroke style outlines the circle with a band of mainStroke width.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mainStroke);
            paint.setAntiAlias(true);
        }

        /**
         * Draws the ring, faded and scaled by the given fraction.
         *
         * @param canvas the canvas to draw on.
         * @param alpha  the fraction used for the paint alpha and the radius.
         */
        public void drawScaled(Canvas canvas, float alpha) {
            paint.setAlpha((int) (255 * alpha));
            filled = false;
            // Radius grows from 0 to dotRadius with the step progress. At 0.5 the radius is 20
            // pixels for unit 1080, drawn with paint alpha 127.
            canvas.drawCircle(0, 0, dotRadius * alpha, paint);
        }

        /**
         * Draws the center ring at full size and opacity.
         *
         * @param canvas the canvas to draw on.
         */
        public void draw(Canvas canvas) {
            // Restores full opacity after drawScaled has left a partial alpha on the paint. This
            // happens only on the first full draw after a scaled one.
            if (!filled) {
                paint.setAlpha(255);
                filled = true;
            }

            canvas.drawCircle(0, 0, dotRadius, paint);
        }
    }
}
