/*
 * Base class for promo cards that share one layout with an icon, title, label, tip and action
 * button, in a black or a white variant chosen by the CardStyle given to the constructor. A
 * subclass calls super.onCreateView to inflate and bind the views, then fills them through
 * null-guarded setters. It registers its action with setActionClickListener, which must come after
 * super.onCreateView because it uses rippleView or actionButton without a null check.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.common.view.RippleView;

public abstract class ModuleCard extends BaseAdFragment {
    /**
     * Selects both the layout and the way clicks are delivered. UNKNOWN gets the white layout but
     * the button-click path.
     */
    protected CardStyle style;
    private ImageView iconView;
    private TextView cardTitleView;
    private TextView labelView;
    private TextView tipView;
    private TextView actionButton;
    private RippleView rippleView;

    public ModuleCard(CardStyle style) {
        super();
        this.style = style;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            themeMode = ThemeColors.ModuleType.values()[getArguments().getInt("BUNDLE_DONE_FROM_FUNCTION")];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // BLACK selects the black layout. Any other style, including UNKNOWN, gets the white one.
        rootView = inflater.inflate(style == CardStyle.BLACK ? R.layout.ad_module_card_black:R.layout.ad_module_card_white, container, false);
        iconView = (ImageView) rootView.findViewById(R.id.iv_module_icon);
        cardTitleView = (TextView) rootView.findViewById(R.id.txt_module_title);
        labelView = (TextView) rootView.findViewById(R.id.txt_module_label);
        tipView = (TextView) rootView.findViewById(R.id.txt_module_tip);
        actionButton = (TextView) rootView.findViewById(R.id.btn_module);
        rippleView = (RippleView) rootView.findViewById(R.id.rippleView);
        return rootView;
    }

    @Override
    public void onRootViewLaidOut() {}

    // White cards react once the ripple has finished, black cards on their button
    public void setActionClickListener(final View.OnClickListener listener) {
        // Only WHITE uses the ripple path, where the listener receives the RippleView as the
        // clicked view and a null listener is skipped. Every other style attaches the listener to
        // the button and clears the root's listener, so a tap elsewhere on the card does nothing.
        if(style == CardStyle.WHITE)
            rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView v) {
                    if(listener != null) listener.onClick(v);
                }
            });
        else {
            actionButton.setOnClickListener(listener);
            rootView.setOnClickListener(null);
        }
    }

    /**
     * redId is a drawable resource id. Like the setters below, this method does nothing before
     * onCreateView has bound the view.
     */
    public void setCardBackground(int redId) {
        if(rootView != null)
            rootView.setBackgroundResource(redId);
    }

    public void setIcon(int redId) {
        if(iconView != null)
            iconView.setImageResource(redId);
    }

    public void setCardTitle(String title) {
        if(cardTitleView != null)
            cardTitleView.setText(title);
    }

    public void setTitleColor(int color) {
        if(cardTitleView != null)
            cardTitleView.setTextColor(color);
    }

    public void setLabel(String label) {
        if(labelView != null)
            labelView.setText(label);
    }

    public void setTip(String tip) {
        if(tipView != null)
            tipView.setText(tip);
    }

    public void setButtonTextColor(int color) {
        if(actionButton != null)
            actionButton.setTextColor(color);
    }

    public void setButtonText(String text) {
        if(actionButton != null)
            actionButton.setText(text);
    }

    public void setButtonBackground(int redId) {
        if(actionButton != null)
            actionButton.setBackgroundResource(redId);
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void loadData() {
    }

    public enum CardStyle {
        UNKNOWN,
        BLACK,
        WHITE
    }
}
