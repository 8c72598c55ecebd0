/*
 * Reports the GPU vendor, renderer name and clock, caching them in the shared preferences. Vendor
 * and renderer can only be asked from a live OpenGL context. So when either is missing, refresh
 * starts a thread that posts to the main thread, which adds a 1x1 overlay window holding a
 * GLSurfaceView. When that surface is created, the renderer reads both strings, saves them and
 * removes the overlay. The clock values come from two kgsl files and are read on the calling
 * thread. Until the GL callback runs, getVendor and getRenderer return the cached values, possibly
 * null.
 */
package com.ralrilin.booster.boost.hardware;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GpuInfo extends HardwareBase {

    private String vendor;
    private String renderer;
    /**
     * -1 means never stored; readClock stores 0 when a file gives no number, so on that device
     * refresh does not read the file again.
     */
    private long clock = -1;
    private long maxClock = -1;

    private WindowManager windowManager;
    private FrameLayout overlayView;

    public GpuInfo(){
        refresh();
    }

    public void refresh(){
        vendor = getPrefs().getString("GPU_MANUFACTURER", null);
        renderer = getPrefs().getString("GPU_MODEL", null);
        if(TextUtils.isEmpty(renderer) || TextUtils.isEmpty(vendor)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createOverlay();
                }
            }).start();
        }
        clock = getPrefs().getLong("GPU_CLOCK", -1);
        maxClock = getPrefs().getLong("GPU_CLOCK_MAX", -1);
        if(clock == -1 || maxClock == -1) {
            readClock();
        }
    }

    public String getVendor(){
        return vendor;
    }

    public String getRenderer(){
        return renderer;
    }

    public String getClockLabel(){
        String clockLabel = "";
        // Prefers the current clock and falls back to the maximum; a value of 450000000 divided by
        // 1000 gives 450000, shown as "450.0 MHz".
        if(clock > 0){
            clockLabel = formatFrequency(clock / 1000L);
        }else if(maxClock > 0){
            clockLabel = formatFrequency(maxClock / 1000L);
        }
        return clockLabel;
    }

    public void readClock() {
        try {
            String gpuClockFilePath = "/sys/class/kgsl/kgsl-3d0/gpuclk";
            String maxGpuClockFilePath = "/sys/class/kgsl/kgsl-3d0/max_gpuclk";
            String gpuClocks = readFile(gpuClockFilePath);
            String maxGpuClocks = readFile(maxGpuClockFilePath);

            if (!TextUtils.isEmpty(gpuClocks) && isNumeric(gpuClocks)){
                clock = Long.valueOf(gpuClocks);
                Logger.debug("gpuClock: "+clock);
                getPrefs().edit().putLong("GPU_CLOCK", clock).commit();
            }else{
                getPrefs().edit().putLong("GPU_CLOCK", 0).commit();
            }

            if (!TextUtils.isEmpty(maxGpuClocks) && isNumeric(maxGpuClocks)){
                // On a first read, maxClock still holds -1 from refresh, so the file value wins.
                maxClock = Math.max(maxClock, Long.valueOf(maxGpuClocks));
                getPrefs().edit().putLong("GPU_CLOCK_MAX", maxClock).commit();
            }else{
                getPrefs().edit().putLong("GPU_CLOCK_MAX", 0).commit();
            }
        } catch (Exception e) {
        }
    }

    // Attaches a 1x1 GL surface so the renderer can read the GPU vendor and model strings.
    private void createOverlay() {
        MBApplication.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                windowManager = (WindowManager) MBApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
                final LayoutParams params = new LayoutParams();
                overlayView = new FrameLayout(MBApplication.getContext());

                // A TYPE_PHONE window needs the overlay permission; if addView throws, the error
                // is logged, no surface is created and the strings stay unset.
                params.type = LayoutParams.TYPE_PHONE;
                params.format = PixelFormat.RGBA_8888;
                params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                params.gravity = Gravity.LEFT|Gravity.TOP;
                params.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                // One pixel is enough for the GL context to start while covering almost nothing on
                // screen.
                params.width = 1;
                params.height = 1;
                params.x = 0;
                params.y = 0;

                overlayView.setLayoutParams(params);

                try {
                    GlPreviewView tv = new GlPreviewView(MBApplication.getContext());
                    overlayView.addView(tv);
                    windowManager.addView(overlayView, params);
                } catch (Exception e) {
                    Logger.debug("----------------------e:"+e.getMessage());
                }
            }
        });

    }

    private void removeOverlay(){
        MBApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // windowManager is set only by createOverlay, so a removal when no overlay was
                // ever added just clears the field.
                if(windowManager != null){
                    try {
                        windowManager.removeView(overlayView);
                    } catch (Exception e) {
                    }
                }
                overlayView = null;
            }
        });
    }

    class GlPreviewView extends GLSurfaceView {

        SurfaceHolder holder;
        GlRenderer renderer;

        public GlPreviewView(Context context) {
            super(context);

            holder = getHolder();
            // Asks for a 5-6-5 colour config with a 16-bit depth buffer and no alpha or stencil,
            // matching the RGB_565 holder format.
            setEGLConfigChooser(5, 6, 5, 0, 16, 0);
            holder.setFormat(PixelFormat.RGB_565);
            renderer = new GlRenderer();
            setRenderer(renderer);
        }

    }

    class GlRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onDrawFrame(GL10 gl) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread, so these field writes happen off the main thread that created
            // the overlay.
            vendor = gl.glGetString(GL10.GL_VENDOR);
            renderer = gl.glGetString(GL10.GL_RENDERER);
            getPrefs().edit().putString("GPU_MANUFACTURER", vendor).putString("GPU_MODEL", renderer).commit();
            // Removal is posted back to the main thread, where the overlay's window changes are
            // made.
            removeOverlay();
        }
    }

}
