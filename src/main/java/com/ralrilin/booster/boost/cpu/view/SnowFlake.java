/*
 * Creates a hidden ImageView flake with a base scale and opacity, then moves it along a supplied
 * path while fading it in and out. The caller builds it with FlakeParams, calls setPath, then
 * playAnimation; the flake stays GONE until the path animator starts after a one-second delay. The
 * alpha animators go through the overridden setAlpha, so their 0 to 1 values are scaled by the
 * base opacity.
 */
package com.ralrilin.booster.boost.cpu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralrilin.booster.R;

/**
 * Description: A snowflake image that moves along a path while fading in and out.
 */
public class SnowFlake extends ImageView {

    /**
     * Route followed by playAnimation; it must be set before the animation starts updating.
     */
    private Path path;
    /**
     * Base opacity that every later setAlpha call multiplies.
     */
    private float alpha;

    public SnowFlake(Context context, FlakeParams flakeParams) {
        super(context);
        setParams(flakeParams);

        setLayoutParams(new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        setImageResource(R.mipmap.snow_move_flake);
        setScaleType(ScaleType.MATRIX);
    }

    public void playAnimation() {
        ValueAnimator pathAnimator = ValueAnimator.ofFloat(0, 1);
        pathAnimator.setDuration(4000);
        pathAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }
        });
        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float[] position = new float[2];

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The measure is rebuilt each frame from the current field, so a path replaced
                // through setPath takes effect on the next frame.
                PathMeasure pathMeasure = new PathMeasure(path, false);
                float fraction = animation.getAnimatedFraction();
                // Maps the 0 to 1 fraction to a distance along the path: fraction 0.5 on a
                // 600-pixel path places the flake at 300 pixels. No tangent is requested.
                pathMeasure.getPosTan(pathMeasure.getLength() * fraction, position, null);
                setX(position[0]);
                setY(position[1]);
            }
        });
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        alphaIn.setDuration(100);
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        alphaOut.setDuration(400);
        // Within the set, the fade-in covers the first 100 ms and the fade-out runs from 3400 to
        // 3800 ms, so the flake is fully transparent for the last 200 ms of its 4000 ms path.
        alphaOut.setStartDelay(3400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(pathAnimator, alphaIn, alphaOut);
        animatorSet.setStartDelay(1000);
        animatorSet.start();
    }

    public SnowFlake withAlpha(float alpha) {
        this.alpha = alpha;
        setAlpha(alpha);
        return this;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(this.alpha * alpha);
    }

    public SnowFlake withScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        return this;
    }

    public void setParams(FlakeParams flakeParams) {
        withScale(flakeParams.scale).withAlpha(flakeParams.alpha);
    }

    public static class FlakeParams {
        float alpha;
        float scale;

        public FlakeParams(float alpha, float scale) {
            this.alpha = alpha;
            this.scale = scale;
        }
    }
}
