package com.ralrilin.booster.common.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A blade turning about its centre at a steady speed (degrees per millisecond; a negative speed
 * turns it anticlockwise) until told to stop. stopAt(step, total) marks the progress of a job of
 * total steps: once the last step is reached the blade turns on to its starting angle and the
 * animation ends there, so its end listener runs only after the last step.
 */
public class BladeRotateAnimation extends Animation {

    private static final float DEFAULT_SPEED = 1.0f;
    private static final long RUNNING_DURATION = Long.MAX_VALUE / 4;

    private final float speed;
    private float pivotX;
    private float pivotY;
    private float rotation;
    private long lastTime = -1;
    private boolean stopRequested;
    private boolean stopped;

    public BladeRotateAnimation() {
        this(DEFAULT_SPEED);
    }

    public BladeRotateAnimation(float speed) {
        this.speed = speed;
        setDuration(RUNNING_DURATION);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2f;
        pivotY = height / 2f;
    }

    /**
     * The blade's angle now, in degrees within one turn.
     */
    public float getCurrentRotation() {
        return rotation;
    }

    /**
     * Step {@code step} of {@code total} is done; at the last one the blade stops at its starting
     * angle and the animation ends.
     */
    public void stopAt(int step, int total) {
        if (step >= total) {
            stopRequested = true;
        }
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (lastTime < 0) {
            lastTime = currentTime;
        }
        if (!stopped) {
            float next = rotation + speed * (currentTime - lastTime);
            // The starting angle is passed when the turn count changes.
            if (stopRequested && Math.floor(next / 360f) != Math.floor(rotation / 360f)) {
                rotation = 0;
                stopped = true;
                setDuration(Math.max(1, currentTime - getStartTime()));
            } else {
                rotation = next % 360f;
                if (rotation < 0) {
                    rotation += 360f;
                }
            }
        }
        lastTime = currentTime;
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setRotate(rotation, pivotX, pivotY);
    }

    @Override
    public void reset() {
        super.reset();
        setDuration(RUNNING_DURATION);
        rotation = 0;
        lastTime = -1;
        // Android resets the animation on its first frame: a stop asked for before then holds.
        stopRequested = stopRequested && !stopped;
        stopped = false;
    }
}
