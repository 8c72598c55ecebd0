/*
 * Draws a thin circular outline centered in the view, with a radius of a quarter of the view
 * height and a 2 dp stroke; the paint settings are applied again on each draw.
 */
package com.ralrilin.booster.boost.battery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralrilin.booster.utils.DisplayUtils;

public class RingView extends View {
	Paint ringPaint;

	public RingView(Context context) {
		super(context);
		ringPaint=new Paint();
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint=new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ringPaint.setColor(Color.parseColor("#dddddddd"));
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(DisplayUtils.dpToPx(2));
		Log.d("test",getHeight()+"");
		// Example: a view 300 px wide and 200 px tall gives a ring centered at (150, 100) with
		// radius 50.
		canvas.drawCircle(getWidth()/2,getHeight()/2,getHeight()/4,ringPaint);
	}
}
