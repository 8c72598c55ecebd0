package com.ralrilin.booster.common.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BladeRotateAnimationTest {

    private int ends;

    @Test
    public void bladeTurnsUntilTheLastStepThenEndsOnceAtItsStartingAngle() {
        BladeRotateAnimation blade = new BladeRotateAnimation(-1.0f);
        blade.initialize(100, 100, 100, 100);
        blade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ends++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Transformation t = new Transformation();
        blade.setStartTime(1000);

        assertTrue(blade.getTransformation(1000, t));
        assertTrue(blade.getTransformation(1090, t));
        // Anticlockwise at a degree per millisecond: 90 ms later the blade is at 270 degrees.
        assertEquals(270f, blade.getCurrentRotation(), 0.01f);

        // A step before the last does not stop it.
        blade.stopAt(1, 3);
        assertTrue(blade.getTransformation(1500, t));
        assertEquals(0, ends);

        blade.stopAt(3, 3);
        boolean more = true;
        long time = 1500;
        while (more && time < 3000) {
            time += 20;
            more = blade.getTransformation(time, t);
        }
        assertFalse(more);
        assertEquals(1, ends);
        assertEquals(0f, blade.getCurrentRotation(), 0.01f);
    }
}
