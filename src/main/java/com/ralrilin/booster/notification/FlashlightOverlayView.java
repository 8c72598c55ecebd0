/*
 * Floating view that switches the device flashlight on or off through FlashlightManager and, when
 * dismissed, removes itself from the window manager. toggleFlashlight must run before dismiss,
 * because only toggleFlashlight sets container.
 */
package com.ralrilin.booster.notification;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tormerio.device.flashlight.FlashlightManager;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.FloatWindowManager;

public class FlashlightOverlayView extends RelativeLayout{

    private RelativeLayout container;

    private WindowManager.LayoutParams params;

    public FlashlightOverlayView(Context context) {
        super(context);
    }

    public void toggleFlashlight(){
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // container is this view and removeAllViews also clears the inflated layout.
        container = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.float_window_flashlight, this);

        if (FlashlightManager.getInstance().isOn()){
            FlashlightManager.getInstance().turnOff();
            FlashlightManager.getInstance().release();
            container.removeAllViews();
        } else {
            container.removeAllViews();
            // A 1x1 SurfaceView is attached and passed to the manager's open, and the light is
            // turned on only if opening succeeded.
            SurfaceView surfaceView = new SurfaceView(getContext());
            RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(1, 1);
            container.addView(surfaceView, surfaceParams);

            FlashlightManager.getInstance().open(surfaceView);
            if (FlashlightManager.getInstance().isOpened()) {
                FlashlightManager.getInstance().turnOn();
            }
        }
    }

    /**
     * The light is turned off and released only when it is on; this view is then removed from the
     * window.
     */
    public void dismiss(){
        if (FlashlightManager.getInstance().isOn()){
            FlashlightManager.getInstance().turnOff();
            FlashlightManager.getInstance().release();
            container.removeAllViews();
        }

        FloatWindowManager.getInstance().getWindowManager().removeView(this);
    }

    public void setParams(WindowManager.LayoutParams params){
        this.params = params;
        setLayoutParams(this.params);
    }

    /**
     * Menu and Back get no special handling, and every key event goes to the parent class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                break;
        }
        return super.dispatchKeyEvent(event);
    }
}
