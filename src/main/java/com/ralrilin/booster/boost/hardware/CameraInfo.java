/*
 * Finds the largest still-picture size, in pixels, of each camera and turns these sizes into
 * megapixel labels. The constructor calls loadResolutions. When the preferences hold a saved
 * semicolon-separated count string, loadResolutions parses it. Otherwise it starts a background
 * thread that opens each camera in turn, saves the string and then parses it. Both paths end in
 * parseResolutions, whose new list, sorted largest first, replaces the resolutions field. Until a
 * first detection finishes, the list is empty and getResolutionLabels returns no labels.
 */
package com.ralrilin.booster.boost.hardware;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraInfo extends HardwareBase {

    /**
     * Pixel counts, one per camera, largest first; each parse builds a new list that replaces this
     * one.
     */
    private ArrayList<Long> resolutions = new ArrayList<Long>();
    private String resolutionCache = "";

    public CameraInfo() {
        loadResolutions();
    }

    public ArrayList<String> getResolutionLabels() {
        ArrayList<String> labels = new ArrayList<String>();

        for (Long resolution : resolutions) {
            // The fraction is kept: 12,500,000 gives "12.5", and 307,200 gives "0.3".
            labels.add(String.format("%.1f", resolution / 1000f / 1000f) + " Mega Pixels");
        }

        return labels;
    }

    private ArrayList<Long> parseResolutions(String resString) {
        ArrayList<Long> list = new ArrayList<Long>();

        // Empty pieces and pieces with non-digits are skipped, so the trailing ";" that detection
        // leaves adds nothing.
        for (String res : resString.split(";")) {
            if (!TextUtils.isEmpty(res) && isNumeric(res)) {
                list.add(Long.valueOf(res));
            }
        }

        // largest resolution first
        Collections.sort(list, new Comparator() {
            public int compare(Object pFirst, Object pSecond) {
                return compareDescending((Long)pFirst, (Long)pSecond);
            }
            public int compareDescending(Long pFirst, Long pSecond) {
                return pFirst < pSecond ? 1 : -1;
            }
        });
        return list;
    }

    public void loadResolutions() {
        resolutionCache = getPrefs().getString("CAMERA_RESOLUTION", null);
        // A missing or empty saved value means no detection has yet finished, so detection runs
        // again.
        if (TextUtils.isEmpty(resolutionCache)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    detectResolutions();
                }
            }).start();
        } else {
            resolutions = parseResolutions(resolutionCache);
        }
    }

    private void detectResolutions() {
        try {
            int cameraCount = Camera.getNumberOfCameras();
            resolutions.clear();
            resolutionCache = "";
            for (int i = 0; i < cameraCount; i++) {
                long maxRes = 0;
                Camera camera = null;
                try {
                    camera = Camera.open(i);
                    List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
                    for (Size size : sizes) {
                        // Keeps the biggest width times height: sizes 4000x3000 and 1920x1080 give
                        // 12,000,000, which is stored as "12000000;".
                        maxRes = Math.max(maxRes, (size.width * size.height));
                    }
                } finally {
                    if (camera != null)
                        camera.release();
                }
                resolutionCache += maxRes + ";";
            }
            // Reached only when every camera opened; any exception skips this save, so the next
            // load detects again.
            getPrefs().edit().putString("CAMERA_RESOLUTION", resolutionCache).commit();
            resolutions = parseResolutions(resolutionCache);
        } catch (Exception e) {
        }
    }

}
