/*
 * ListView for dialogs that grows with its content up to 80 dp. Past that height, it stays at 80
 * dp and its rows scroll.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.ralrilin.booster.utils.DisplayUtils;

public class ResidualDialogListView extends ListView{

    /**
     * Height cap in pixels, converted once when the class loads.
     */
    private static final int MAX_HEIGHT = DisplayUtils.dpToPx(80);

    public ResidualDialogListView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public ResidualDialogListView(Context context){
        super(context);
    }

    public ResidualDialogListView(Context context, AttributeSet attributeSet, int i){
        super(context, attributeSet, i);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since the mode uses
        // the top two bits. Together with AT_MOST, it lets the ListView measure the height of all
        // its rows.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

        int totalHeight = getMeasuredHeight();

        // Only lists taller than the cap are clipped; shorter ones keep their measured height.
        if(totalHeight > MAX_HEIGHT){
            setMeasuredDimension(getMeasuredWidth(), MAX_HEIGHT);
        }
    }
}
