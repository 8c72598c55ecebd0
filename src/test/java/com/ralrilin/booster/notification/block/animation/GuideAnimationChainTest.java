package com.ralrilin.booster.notification.block.animation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The cleaner's guide shows its Activate panel only at the end of a chain of animations: the
 * notification group drops in, shrinks into the header, the header's own animation runs, and the
 * group's final stage ends the chain.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideAnimationChainTest {

    @Test
    public void groupShrinkRunsTheHeaderAnimationAndTheChainReachesItsEnd() {
        Context context = RuntimeEnvironment.getApplication();
        final AnimatedNotificationGroup group = new AnimatedNotificationGroup(context);
        AnimatedNotificationHeader header = new AnimatedNotificationHeader(context);
        final List<String> events = new ArrayList<>();

        group.setOnAnimationFinishListener(new AnimatedNotificationGroup.GroupAnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                events.add("group");
            }

            @Override
            public void onFinalAnimationFinished() {
                events.add("groupFinal");
            }
        });
        header.setOnHeaderAnimationFinishListener(new AnimatedNotificationHeader.HeaderAnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                events.add("header");
                group.startFinalAnimation();
            }

            @Override
            public void onAnimationCanceled() {
                events.add("headerCanceled");
            }
        });

        group.startAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        group.startShrinkAnimation(header);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        List<String> expected = new ArrayList<>();
        expected.add("group");
        expected.add("header");
        expected.add("groupFinal");
        assertEquals(expected, events);
    }
}
