/*
 * Draws a rectangle filling the view in backColor, then cuts a circular hole through it. The hole
 * is centered, with a radius of a quarter of the view height. setBackColor changes the fill and
 * schedules a redraw.
 */
package com.ralrilin.booster.boost.battery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class HollowCircleView extends View {
    Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    PorterDuffXfermode xfermode=new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	Rect bounds;
	/**
	 * The default is fully transparent, so nothing shows until setBackColor is called.
	 */
	int backColor= Color.parseColor("#00000000");
    public HollowCircleView(Context context) {
        super(context);
    }

    public HollowCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackColor(int color){
		this.backColor=color;
		invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
		bounds=new Rect(0,0,0+getWidth(),0+getHeight());
		paint.setColor(backColor);
		// The offscreen layer is needed for DST_OUT: the circle clears the rectangle's pixels in
		// this layer only, and restoreToCount then composites the holed result onto the canvas.
		int saveCount=canvas.saveLayer(0,0,getRight()-getLeft(),getBottom()-getTop(),null,Canvas.ALL_SAVE_FLAG);
		canvas.drawRect(bounds,paint);
		paint.setXfermode(xfermode);
		canvas.drawCircle(getWidth()/2,getHeight()/2,getHeight()/4,paint);
		paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

}
