/*
 * Shows a given view as a toast-styled floating window near the bottom centre of the screen and
 * removes it two seconds later. The constructor builds the window parameters once. Each show call
 * then adds the view to the window manager and posts a delayed hide on the handler.
 */
package com.ralrilin.booster.common.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.utils.DisplayUtils;

public class ToastOverlay {
    private WindowManager windowManager;
    private View view;
    /**
     * Bound to the looper of the thread that constructs the overlay, so the delayed hide runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private WindowManager.LayoutParams layoutParams;

    public ToastOverlay(View view) {
        this.view = view;
        this.windowManager = (WindowManager) MBApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
    }

    public void show() {
        // The view is added with the parameters fixed in the constructor. Removal is left to the
        // delayed task.
        windowManager.addView(view, layoutParams);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 2000);
    }

    private void hide() {
        windowManager.removeView(view);
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        // Uses TYPE_PHONE below API 23 and TYPE_TOAST from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // The window takes no key focus, keeps the screen on while shown and may extend past the
        // screen edges.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y lifts the window 64dp above the bottom edge.
        layoutParams.y = DisplayUtils.dpToPx(64);
    }
}
