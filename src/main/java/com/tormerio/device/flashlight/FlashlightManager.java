package com.tormerio.device.flashlight;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The torch: the back camera's flash held on while the camera previews into a (tiny) surface.
 * Use: {@link #open(SurfaceView)}, then {@link #turnOn()} if {@link #isOpened()}; {@link #turnOff()} and
 * {@link #release()} when done.
 */
public class FlashlightManager {

    private static final String TAG = "FlashlightManager";

    private static final FlashlightManager INSTANCE = new FlashlightManager();

    private Camera camera;
    private boolean on;

    public static FlashlightManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the camera; its preview goes to the surface once the surface exists.
     */
    public synchronized void open(SurfaceView surfaceView) {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera not available", e);
            camera = null;
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setPreviewDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            setPreviewDisplay(holder);
        }
    }

    public synchronized boolean isOpened() {
        return camera != null;
    }

    public synchronized void turnOn() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            on = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Torch could not be turned on", e);
        }
    }

    public synchronized void turnOff() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "Torch could not be turned off", e);
        }
        on = false;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        on = false;
    }

    public synchronized boolean isOn() {
        return on;
    }

    private synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "Preview display not set", e);
        }
    }
}
