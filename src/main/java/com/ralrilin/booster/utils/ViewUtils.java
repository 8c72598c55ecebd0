/*
 * Static view helpers that branch on the API level for text and rotation, measure text width with
 * a bare Paint, and set a ListView's height to the sum of its items so it can sit unscrolled
 * inside another scrolling view.
 */
package com.ralrilin.booster.utils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ViewUtils {

    /**
     * On API 11 to API 18, appends a newline to the text of the TextView if it
     * does not already end with one.
     *
     * @param textView
     *            the TextView instance
     * @return the TextView instance
     */
    public static TextView ensureTrailingNewline(final TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final CharSequence text = textView.getText();
            if (!text.toString().endsWith("\n")) {
                textView.append("\n");
            }
        }
        return textView;
    }

    @SuppressLint("NewApi")
    public static void setRotationCompat(final View view, float rotation) {
        view.clearAnimation();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final RotateAnimation anim = new RotateAnimation(rotation, rotation, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        } else {
            view.setRotation(rotation);
        }
    }

    /**
     * The Paint has only anti-aliasing and size set, so the width is for the default typeface, in
     * the same pixel units as textSize.
     */
    public static float measureTextWidth(final String text, final float textSize) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        final float width = textPaint.measureText(text);
        return width;
    }

    @SuppressWarnings("deprecation")
    public static void setListViewHeight(ListView listView) {
        // sums the measured heights of all items and dividers
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            View tempView = null;
            int listviewWidth = listView.getWidth();
            int measuredWidth = MeasureSpec.makeMeasureSpec(listviewWidth, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                tempView = listAdapter.getView(i, tempView, listView);
                if (i == 0) {
                    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(measuredWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tempView.setLayoutParams(param);
                }
                tempView.measure(measuredWidth, 0);
                totalHeight += tempView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

}
