package com.tormerio.affiliateads.UI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerio.affiliateads.R;
import com.tormerio.commons.utils.Logger;

public class StyleButtonBase extends RelativeLayout {

    private ImageView icon;
    private ImageView redDot;

    public StyleButtonBase(Context context) {
        super(context);
        initViews();
    }

    /**
     * Set the normal and press status icons of the button so that when touched the icon changed automatically,
     * and return to the normal icon after user release the button.
     *
     * @param normalBitmapDrawable icon of the button when not touched.
     * @param pressBitmapDrawable icon of the button when user press the button.
     */
    public void setNormalAndPressIcons(final Drawable normalBitmapDrawable, final Drawable pressBitmapDrawable) {
        // Both drawables are required; if either is null, the icon and the touch listener are left
        // unchanged.
        if (normalBitmapDrawable == null || pressBitmapDrawable == null) {

            if (Logger.isDebugging()) {
                Logger.debug("normal or press bitmap is null");
            }
            return;
        }
        icon.setImageDrawable(normalBitmapDrawable);
        OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL switch the icon; other actions leave it as it is.
                if(event.getAction() == MotionEvent.ACTION_DOWN){

                    icon.setImageDrawable(pressBitmapDrawable);
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){

                    icon.setImageDrawable(normalBitmapDrawable);
                }
                // Returning false lets the view go on to handle the touch as a click.
                return false;
            }
        };
        // This replaces any touch listener set earlier on this view.
        setOnTouchListener(touchListener);
    }

    public void showRedDot() {
        redDot.setVisibility(View.VISIBLE);
    }

    public void hideRedDot() {
        redDot.setVisibility(View.INVISIBLE);
    }

    public boolean isRedDotVisible() {
        return redDot.getVisibility() == View.VISIBLE;
    }

    /**
     * Set red point position relative to the button
     * @param right red point's margin right
     * @param top margin top from the top of button
     */
    public void setRedDotPosition(float right, float top)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right margin is negated, so a positive right value pushes the dot past the button's
        // right edge. Example: right 7 at density 2 gives (int)(-14 + 0.5) = -13 px.
        layoutParams.setMargins(0, dpToPx(top), dpToPx(-right), 0);
        redDot.setLayoutParams(layoutParams);
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.affiliateads_button, this);
        icon = (ImageView)view.findViewById(R.id.icon);
        redDot = (ImageView)view.findViewById(R.id.red_dot);
    }

    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive results to the nearest pixel. Example: 7 dp at density 1.5
        // gives 10.5 + 0.5 = 11 px. Negative results truncate toward zero.
        return (int) (dp * scale + 0.5f);
    }
}
