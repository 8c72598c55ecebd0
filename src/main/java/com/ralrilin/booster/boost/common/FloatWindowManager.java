/*
 * Keeps one process-wide instance that builds, adds and removes the app's overlay windows through
 * the system WindowManager. Each overlay lives in its own field. The show methods create a view
 * and its LayoutParams only while that field is null, and the hide or remove methods detach or
 * dismiss the view and reset the field so the next show builds afresh. The floating ball and the
 * panel share the ballParams field and a position saved in FloatBallPrefs, which is read when they
 * are shown and written when they are hidden. Most addView and removeView calls sit in try blocks
 * that swallow failures, and hasFloatingWindows judges from the fields alone.
 */
package com.ralrilin.booster.boost.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.battery.BatteryFloatClean;
import com.ralrilin.booster.boost.floating.FloatBallPrefs;
import com.ralrilin.booster.boost.floating.FloatBallView;
import com.ralrilin.booster.boost.floating.FloatMemoryUsageDetailView;
import com.ralrilin.booster.boost.floating.FloatWindowLayout;
import com.ralrilin.booster.boost.junk.StubbornJunkFloatWindow;
import com.ralrilin.booster.notification.BoostNotificationView;
import com.ralrilin.booster.notification.FlashlightOverlayView;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.permission.PermissionTipView;
import com.ralrilin.booster.service.monitor.AlarmController;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.Logger;

@Deprecated
public class FloatWindowManager {
    private static FloatWindowManager instance;

    private BatteryFloatClean batteryFloatView;
    private FloatBallView floatBallView;
    private FloatWindowLayout floatPanelView;
    private FlashlightOverlayView notifyFloatView;
    private FloatMemoryUsageDetailView memoryDetailView;
    private BoostNotificationView notifyBoostView;
    private PermissionTipView accessibilityTipView;

    /**
     * Built once by showAccessibilityTip and kept even after hideAccessibilityTip, so later tip
     * views reuse it.
     */
    private WindowManager.LayoutParams tipParams;
    /**
     * Assigned by both showFloatBall and showFloatPanel, whichever of them creates its view last.
     */
    private WindowManager.LayoutParams ballParams;
    private WindowManager.LayoutParams notifyParams;

    private StubbornJunkFloatWindow junkFloatWindow;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    /**
     * Asks for overlay permission when it is missing but does not wait for the answer; the system
     * window service is returned either way, so callers go ahead and rely on their own exception
     * handling around addView.
     */
    public WindowManager getWindowManager() {
        if (!PermissionManager.canDrawOverlays()) {
            PermissionManager.requestOverlayPermission();
        }
        return (WindowManager) MBApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing while a battery view is stored, so mode takes effect only when the view is
     * created; if addView fails, the field is cleared so a later call can retry.
     */
    public void showBatteryFloat(int mode) {
        WindowManager wm = getWindowManager();
        if (wm != null && batteryFloatView == null) {
            batteryFloatView = new BatteryFloatClean(MBApplication.getContext(), mode);

            // The default constructor sizes the window to MATCH_PARENT in both directions, so this
            // overlay covers the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            if (Build.VERSION.SDK_INT >= 11) {
                params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                // hareware
                // Accelerated时可以使用
            }

            // Hides the status bar and keeps the screen on for as long as the overlay stays
            // attached.
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 没有获得用户焦点的Window

            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            batteryFloatView.setLayoutParams(params);
            try {
                wm.addView(batteryFloatView, params);
            } catch (Exception e) {
                batteryFloatView = null;
            }
        }
    }

    /**
     * dismissBatteryFloat does not clear the field, so only removeBatteryFloat makes this false
     * regardless of isDone.
     */
    public boolean isBatteryFloatShowing() {
        return batteryFloatView != null && !batteryFloatView.isDone();
    }

    /**
     * Hands the exit to the view's own quit and leaves the field set; removeBatteryFloat must
     * follow to detach the view and let showBatteryFloat create a new one.
     */
    public void dismissBatteryFloat() {
        if (batteryFloatView != null) {
            try {
                batteryFloatView.quit();
            } catch (Exception e) {
            }
        }
    }

    public void removeBatteryFloat() {
        if (batteryFloatView != null) {
            try {
                getWindowManager().removeView(batteryFloatView);
            } catch (Exception e) {
            }
        }
        batteryFloatView = null;
    }

    /**
     * Each call builds a new window and replaces the stored reference without touching any window
     * shown before.
     */
    public void showJunkFloat() {
        junkFloatWindow = new StubbornJunkFloatWindow(MBApplication.getContext());
        junkFloatWindow.show();
    }

    public boolean removeJunkFloat() {
        if (junkFloatWindow != null) {
            try {
                // The reference is dropped whatever cancelClean returns, but kept if it throws,
                // in which case false is returned.
                boolean hasDraggedOut = junkFloatWindow.cancelClean();

                junkFloatWindow = null;
                return hasDraggedOut;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public void showFloatBall() {
        WindowManager wm = getWindowManager();
        if (wm != null) {

            // Saved coordinates are truncated to int; the ball uses the saved y directly, whereas
            // the panel adds the status bar height.
            int by = (int) FloatBallPrefs.getBallY();
            int bx = (int) FloatBallPrefs.getBallX();

            // On later calls the existing view is added again with ballParams as they stand; if it
            // is still attached, addView throws and the failure is ignored.
            if (floatBallView == null) {
                floatBallView = new FloatBallView(MBApplication.getContext());

                ballParams = new WindowManager.LayoutParams();
                ballParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                ballParams.format = PixelFormat.RGBA_8888;
                ballParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                // Top-start gravity makes x and y offsets from the top-left corner of the screen.
                ballParams.gravity = Gravity.START | Gravity.TOP;

                if (Build.VERSION.SDK_INT >= 11) {
                    ballParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                    // hareware
                    // Accelerated时可以使用
                }

                ballParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                ballParams.width = FloatBallView.ballWidth;
                ballParams.height = FloatBallView.ballHeight;
                ballParams.x = bx;
                ballParams.y = by;
            }
            floatBallView.setParams(ballParams);
            try {
                wm.addView(floatBallView, ballParams);
            } catch (Exception e) {
            }

            floatBallView.invalidate();
        }
    }

    public void showFloatPanel() {
        WindowManager wm = getWindowManager();
        if (wm != null) {

            int by = (int) FloatBallPrefs.getBallY();
            int bx = (int) FloatBallPrefs.getBallX();

            if (floatPanelView == null) {
                floatPanelView = new FloatWindowLayout(MBApplication.getContext());

                ballParams = new WindowManager.LayoutParams();
                // Unlike the ball, the panel uses a system alert window sized to its content.
                ballParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                ballParams.format = PixelFormat.RGBA_8888;
                ballParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                ballParams.gravity = Gravity.START | Gravity.TOP;

                if (Build.VERSION.SDK_INT >= 11) {
                    ballParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                    // hareware
                    // Accelerated时可以使用
                }

                ballParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                ballParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                ballParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                ballParams.x = bx;
                // Saved y excludes the status bar, and hideFloatPanel subtracts it again. With a
                // 72 px bar, a saved 300 places the panel at 372, and hiding it there saves 300.
                ballParams.y = by + DisplayUtils.getStatusBarHeight();
            }
            floatPanelView.setParams(ballParams);
            try {
                wm.addView(floatPanelView, ballParams);
            } catch (Exception e) {
            }
            floatPanelView.invalidate();
        }
    }

    public FloatWindowLayout getFloatPanelView() {
        return floatPanelView;
    }

    /**
     * Hosts the flashlight view in a 1 by 1 px window at the top-left corner; toggleFlashlight
     * runs on every call, even when the view already existed.
     */
    public void showNotifyFloat() {
        WindowManager wm = getWindowManager();
        if (wm != null) {

            if (notifyFloatView == null) {
                notifyFloatView = new FlashlightOverlayView(MBApplication.getContext());

                notifyParams = new WindowManager.LayoutParams();
                notifyParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                notifyParams.format = PixelFormat.RGBA_8888;
                notifyParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                notifyParams.gravity = Gravity.LEFT | Gravity.TOP;

                notifyParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                notifyParams.width = 1;
                notifyParams.height = 1;
                notifyParams.x = 0;
                notifyParams.y = 0;
            }
            notifyFloatView.setParams(notifyParams);
            try {
                wm.addView(notifyFloatView, notifyParams);
            } catch (Exception e) {
            }

            notifyFloatView.toggleFlashlight();
            notifyFloatView.invalidate();
        }
    }

    /**
     * Has no removeView call; the field is cleared even if dismiss throws.
     */
    public void hideNotifyFloat() {
        if (notifyFloatView != null) {
            try {
                notifyFloatView.dismiss();
            } catch (Exception e) {
            }
        }

        notifyFloatView = null;
    }

    public void showMemoryDetail() {
        WindowManager wm = getWindowManager();

        if (wm != null) {
            // Example: on a 1080 by 1920 display with a 600 by 800 root, x = 540 - 300 = 240 and y
            // = 960 - 400 = 560, while the window itself is sized to the whole display.
            int windowWidth = SystemUtils.getDisplayMetrics().widthPixels;
            int windowHeight = SystemUtils.getDisplayMetrics().heightPixels;

            // Only the first call after hideMemoryDetail has any effect; while the view is stored,
            // further calls return without adding it again.
            if (memoryDetailView == null) {
                memoryDetailView = new FloatMemoryUsageDetailView(MBApplication.getContext());
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.x = windowWidth / 2 - FloatMemoryUsageDetailView.rootWidth / 2;
                params.y = windowHeight / 2 - FloatMemoryUsageDetailView.rootHeight / 2;
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                params.format = PixelFormat.RGBA_8888;

                params.gravity = Gravity.LEFT | Gravity.TOP;
                if (Build.VERSION.SDK_INT >= 11) {
                    params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                    // hareware
                    // Accelerated时可以使用
                }

                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                params.width = windowWidth;
                params.height = windowHeight;

                memoryDetailView.setLayoutParams(params);
                try {
                    wm.addView(memoryDetailView, params);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses the same geometry as showMemoryDetail, including that view's root size. The whole block
     * shares one try, so if addView throws, notifyBoostView stays assigned and later calls skip
     * creation until hideNotifyBoost clears it.
     */
    public void showNotifyBoost() {
        WindowManager wm = getWindowManager();
        if (wm != null) {
            try {
                if (notifyBoostView == null) {
                    int windowWidth = SystemUtils.getDisplayMetrics().widthPixels;
                    int windowHeight = SystemUtils.getDisplayMetrics().heightPixels;

                    notifyBoostView = new BoostNotificationView(MBApplication.getContext());
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.x = windowWidth / 2 - FloatMemoryUsageDetailView.rootWidth / 2;
                    params.y = windowHeight / 2 - FloatMemoryUsageDetailView.rootHeight / 2;
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    params.format = PixelFormat.RGBA_8888;

                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    if (Build.VERSION.SDK_INT >= 11) {
                        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                        // hareware
                        // Accelerated时可以使用
                    }

                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    params.width = windowWidth;
                    params.height = windowHeight;

                    notifyBoostView.setLayoutParams(params);
                    wm.addView(notifyBoostView, params);
                }
            } catch (Exception e) {
            }
        }
    }

    public void hideNotifyBoost() {
        WindowManager wm = getWindowManager();
        if (wm != null) {
            if (notifyBoostView != null) {
                // Animations are cancelled before the view leaves the window; the field is cleared
                // only when a WindowManager was obtained.
                notifyBoostView.cancelAnimations();
                try {
                    wm.removeView(notifyBoostView);
                } catch (Exception e) {
                }
            }

            notifyBoostView = null;
        }
    }

    /**
     * When a view is already stored, the else branch updates its text and adds it again. Any
     * exception from addView ends in the catch, which only logs it and skips the analytics event.
     */
    public void showAccessibilityTip(int resource) {
        WindowManager wm = getWindowManager();
        if (wm == null)
            return;
        try {
            if (accessibilityTipView == null) {
                accessibilityTipView = new PermissionTipView(MBApplication.getContext());
                accessibilityTipView.setPermissionTipText(resource);
                if (tipParams == null) {
                    tipParams = new WindowManager.LayoutParams();

                    tipParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

                    tipParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    tipParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    tipParams.format = PixelFormat.TRANSPARENT;
                    // Uses a toast window type with the platform's toast animation.
                    tipParams.windowAnimations = android.R.style.Animation_Toast;
                    tipParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    if (Build.VERSION.SDK_INT >= 11) {
                        tipParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;// 当Window使用
                        // hareware
                        // Accelerated时可以使用
                    }
                    tipParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    tipParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    tipParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                }
                accessibilityTipView.setLayoutParams(tipParams);
                getWindowManager().addView(accessibilityTipView, tipParams);
            } else {
                accessibilityTipView.setPermissionTipText(resource);
                getWindowManager().addView(accessibilityTipView, tipParams);
                accessibilityTipView.restartAnimations();
            }
            com.tormerio.app.analytics.Analytics.logEvent("Authorization_Mov_Viewed");
        } catch (Exception e) {
            Logger.debug("createaccessibilityTip:" + e.getMessage());
        }
    }

    /**
     * Animations stop before removal; the field is cleared even if removal fails, while tipParams
     * is kept.
     */
    public void hideAccessibilityTip() {
        if (accessibilityTipView != null) {
            try {
                accessibilityTipView.stopAnimations();
                getWindowManager().removeView(accessibilityTipView);
            } catch (Exception e) {
            }
        }
        accessibilityTipView = null;
    }


    /**
     * Saves only the current y from the view's layout params, so a drag changes where the next
     * showFloatBall places the ball; x is not saved here. There is no removeView call: needMove
     * goes to hideBall, and the field is cleared regardless.
     */
    public void hideFloatBall(boolean needMove) {
        if (floatBallView != null) {
            try {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatBallView.getLayoutParams();

                FloatBallPrefs.setBallY(params.y);

                floatBallView.hideBall(needMove);
            } catch (Exception e) {
            }
        }
        floatBallView = null;
    }

    /**
     * If any step throws, for example when waveView is null, the remaining steps are skipped,
     * including dismiss and the reset of AlarmController.alarmAllowed, yet the field is still
     * cleared.
     */
    public void hideFloatPanel(boolean appearScreenCenter) {
        if (floatPanelView != null) {
            try {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatPanelView.getLayoutParams();

                FloatBallPrefs.setBallY(params.y - DisplayUtils.getStatusBarHeight());
                FloatBallPrefs.setBallX(params.x);
                FloatBallPrefs.setLastMemPercent(floatPanelView.waveView.getCurrentDisplayedMemPercent());

                floatPanelView.dismiss(appearScreenCenter);
                // Set only after dismiss has returned without throwing.
                AlarmController.alarmAllowed = true;
            } catch (Exception e) {
            }
        }
        floatPanelView = null;
    }

    /**
     * The view is removed first and its animations are cancelled afterwards; a removal failure is
     * ignored, and the cancelling still runs.
     */
    public void hideMemoryDetail() {
        WindowManager wm = getWindowManager();
        if (memoryDetailView != null) {
            try {
                wm.removeView(memoryDetailView);
            } catch (Exception e) {
            }
            memoryDetailView.cancelAnimations();
        }
        memoryDetailView = null;
    }

    /**
     * Checks six of the stored views; the flashlight view and the junk window are not counted.
     */
    public boolean hasFloatingWindows() {
        return floatBallView != null || memoryDetailView != null
                || notifyBoostView != null || batteryFloatView != null || accessibilityTipView != null || floatPanelView != null;
    }

    public boolean isFloatPanelShowing(){
        // Also requires the panel's waveView, which hideFloatPanel reads.
        return floatPanelView != null && floatPanelView.waveView != null;
    }

    /**
     * Hiding first saves the panel position and passes true to its dismiss; the memory detail
     * overlay is then shown unless one is already stored.
     */
    public void refreshFloats(){
        hideFloatPanel(true);
        showMemoryDetail();
    }

}
