package com.tormerio.clean.service.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.clean.CleanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostAccessibilityServiceTest {
    private BoostAccessibilityService service;
    private final List<String> reports = new ArrayList<>();
    private final CleanManager.AccessibilityListener listener = new CleanManager.AccessibilityListener() {
        @Override
        public void onCompleted() {
            reports.add("completed");
        }

        @Override
        public void onFailed(String reason) {
            reports.add("failed " + reason);
        }

        @Override
        public void onProgress(int processed, int total, String packageName) {
            reports.add(processed + "/" + total + " " + packageName);
        }
    };

    @Before
    public void setUp() {
        service = Robolectric.setupService(BoostAccessibilityService.class);
        service.onServiceConnected();
        CleanManager.getInstance().forceStopper.addListener(listener);
    }

    /** A window holding a clickable button with the text. */
    private void show(String buttonText) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText("Example app");
        shadowOf(root).addChild(label);
        if (buttonText != null) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            button.setText(buttonText);
            button.setClickable(true);
            button.setEnabled(true);
            shadowOf(root).addChild(button);
        }
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    @Test
    public void forceStopClicksTheButtonAndConfirms() {
        CleanManager.getInstance().forceStopper.start(Collections.singletonList("com.example.app"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.example.app", opened.getDataString());

        show("Force stop");
        AccessibilityNodeInfo button = service.getRootInActiveWindow().getChild(1);
        assertTrue(shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertTrue(reports.isEmpty());
        show("OK");

        assertEquals(2, reports.size());
        assertEquals("1/1 com.example.app", reports.get(0));
        assertEquals("completed", reports.get(1));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(BoostAccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void forceStopFailsWithItsReasonWhenTheButtonIsMissing() {
        CleanManager.getInstance().forceStopper.start(Collections.singletonList("com.example.app"));
        show(null);
        assertTrue(reports.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Collections.singletonList("failed com.example.app: the Force stop button was not found"), reports);
    }

    @Test
    public void clearCacheGoesThroughTheStoragePageAndADisabledButtonCountsAsDone() {
        CleanManager.getInstance().cacheClearer.addListener(listener);
        CleanManager.getInstance().cacheClearer.start(Collections.singletonList("com.example.app"));
        show("Storage & cache");
        assertTrue(reports.isEmpty());
        show("Clear cache");
        assertEquals("1/1 com.example.app", reports.get(0));

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo storage = AccessibilityNodeInfo.obtain();
        storage.setText("Storage");
        storage.setClickable(true);
        shadowOf(root).addChild(storage);
        reports.clear();
        CleanManager.getInstance().cacheClearer.start(Collections.singletonList("com.example.empty"));
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        AccessibilityNodeInfo disabled = AccessibilityNodeInfo.obtain();
        disabled.setText("CLEAR CACHE");
        disabled.setEnabled(false);
        shadowOf(root).addChild(disabled);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertTrue(shadowOf(disabled).getPerformedActions().isEmpty());
        assertEquals(Arrays.asList("1/1 com.example.empty", "completed"), reports);
        CleanManager.getInstance().cacheClearer.removeListener(listener);
    }

    @Test
    public void withoutTheServiceTheTaskFailsAtOnce() {
        service.onUnbind(new Intent());
        CleanManager.getInstance().forceStopper.start(Collections.singletonList("com.example.app"));
        assertEquals(Collections.singletonList("failed com.example.app: the accessibility service is not enabled"), reports);
    }
}
