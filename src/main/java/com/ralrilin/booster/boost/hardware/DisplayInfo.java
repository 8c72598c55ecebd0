/*
 * Measures the screen's full pixel size and the status bar height. refresh starts from the default
 * display metrics, then asks the display for its raw or real size through reflection. It chooses
 * getRawWidth and getRawHeight below API 17 and getRealSize from 17 on, and if that call fails the
 * metrics values stay. The constructor runs refresh once, and the getters return the stored
 * numbers.
 */
package com.ralrilin.booster.boost.hardware;

import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.utils.SystemUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayInfo extends HardwareBase {

    private int statusBarHeight;
    private int realWidth;
    private int realHeight;

    public DisplayInfo(){
        refresh();
    }

    public void refresh(){
        statusBarHeight = getStatusBarHeight();
        Display display = SystemUtils.getDefaultDisplay();
        DisplayMetrics metrics = SystemUtils.getDisplayMetrics();
        realWidth = metrics.widthPixels;
        realHeight = metrics.heightPixels;

        if(Build.VERSION.SDK_INT < 17){
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
            }
        }else if(Build.VERSION.SDK_INT >= 17){
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            }catch (Exception e){
            }
        }
    }

    public String getResolution(){
        // Height comes first: a 1080 by 1920 portrait screen gives "1920 X 1080".
        return realHeight+" X "+realWidth;
    }

    public int getHeight(){
        return realHeight;
    }

    public int getWidth(){
        return realWidth;
    }

    private int getStatusBarHeight(){
        // 0 means not yet found, so a failed lookup is tried again on the next call, while a
        // height once found is kept.
        if(statusBarHeight == 0){
            try {
                // Reads the status_bar_height resource id from the platform's internal dimen
                // class, then converts it to pixels with the app's resources.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(obj);
                statusBarHeight = MBApplication.getContext().getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
