package com.tormerio.clean.service.acc;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.clean.AccessibilityTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Force-stops an app or clears its cache by driving its page in Settings: opens the app's details
 * page, finds the button by its text, clicks it and confirms. A step that does not come within
 * the time limit fails the package with its reason.
 */
public class BoostAccessibilityService extends AccessibilityService {
    public static final int ACTION_FORCE_STOP = 1;
    public static final int ACTION_CLEAR_CACHE = 2;
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final long STEP_TIMEOUT_MILLIS = 10000;
    private static final int STEP_DETAILS = 0;
    private static final int STEP_STORAGE = 1;
    private static final int STEP_CONFIRM = 2;

    private static BoostAccessibilityService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccessibilityTask task;
    private String packageName;
    private int action;
    private int step;
    private int pagesOpened;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            String waitedFor;
            if (step == STEP_CONFIRM) {
                waitedFor = "the confirmation dialog was not shown";
            } else if (step == STEP_STORAGE || action == ACTION_FORCE_STOP || Build.VERSION.SDK_INT < 26) {
                waitedFor = "the " + (action == ACTION_FORCE_STOP ? "Force stop" : "Clear cache") + " button was not found";
            } else {
                waitedFor = "the Storage entry was not found";
            }
            finish(waitedFor);
        }
    };

    public static BoostAccessibilityService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        handler.removeCallbacks(timeout);
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Opens the app's details page and waits for its window.
     */
    public void perform(AccessibilityTask task, String packageName, int action) {
        handler.removeCallbacks(timeout);
        this.task = task;
        this.packageName = packageName;
        this.action = action;
        step = STEP_DETAILS;
        pagesOpened = 1;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        handler.postDelayed(timeout, STEP_TIMEOUT_MILLIS);
    }

    public void cancel(AccessibilityTask task) {
        if (this.task == task) {
            handler.removeCallbacks(timeout);
            this.task = null;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (task == null) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            root = event.getSource();
        }
        if (root == null) {
            return;
        }
        if (step == STEP_CONFIRM) {
            List<String> okTexts = texts("dlg_ok", "OK");
            okTexts.add(getString(android.R.string.ok));
            AccessibilityNodeInfo ok = find(root, okTexts);
            if (ok != null) {
                click(ok);
                finish(null);
            }
            return;
        }
        if (step == STEP_DETAILS && action == ACTION_CLEAR_CACHE && Build.VERSION.SDK_INT >= 26) {
            List<String> storageTexts = texts("storage_settings_for_app", "Storage & cache");
            storageTexts.addAll(texts("storage_label", "Storage"));
            AccessibilityNodeInfo storage = find(root, storageTexts);
            if (storage != null) {
                click(storage);
                step = STEP_STORAGE;
                pagesOpened++;
                restartTimeout();
            }
            return;
        }
        AccessibilityNodeInfo button = action == ACTION_FORCE_STOP
                ? find(root, texts("force_stop", "Force stop"))
                : find(root, texts("clear_cache_btn_text", "Clear cache"));
        if (button == null) {
            return;
        }
        if (!button.isEnabled()) {
            // Already stopped, or no cache left.
            finish(null);
        } else if (action == ACTION_FORCE_STOP) {
            click(button);
            step = STEP_CONFIRM;
            restartTimeout();
        } else {
            click(button);
            finish(null);
        }
    }

    private void restartTimeout() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, STEP_TIMEOUT_MILLIS);
    }

    /**
     * Leaves the Settings pages it opened and reports the package: done when failure is null.
     */
    private void finish(String failure) {
        handler.removeCallbacks(timeout);
        AccessibilityTask finished = task;
        task = null;
        if (finished == null) {
            return;
        }
        for (int i = 0; i < pagesOpened; i++) {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
        finished.onPackageFinished(packageName, failure);
    }

    /**
     * The Settings app's own text for the string name (in the device's language) and the English
     * text.
     */
    private List<String> texts(String settingsName, String english) {
        List<String> texts = new ArrayList<>();
        try {
            Resources resources = getPackageManager().getResourcesForApplication(SETTINGS_PACKAGE);
            int id = resources.getIdentifier(settingsName, "string", SETTINGS_PACKAGE);
            if (id != 0) {
                texts.add(resources.getString(id));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No Settings app to read from: the English text stays.
        }
        texts.add(english);
        return texts;
    }

    private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, List<String> texts) {
        CharSequence text = node.getText();
        if (!TextUtils.isEmpty(text)) {
            for (String wanted : texts) {
                if (wanted.equalsIgnoreCase(text.toString().trim())) {
                    return node;
                }
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo found = find(child, texts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the node, or its nearest clickable parent when a label holds the text.
     */
    private static void click(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo target = node;
        while (target != null && !target.isClickable()) {
            target = target.getParent();
        }
        (target != null ? target : node).performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
