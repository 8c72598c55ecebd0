/*
 * Records which views of an ad layout play each role (title, subtitle, body, action, ad choice,
 * icon and primary media) around a wrapped container view. Ad adapters read these views back in
 * registerView to fill them and to decide which views are clickable. The wrapped view is only
 * stored, not added as a child of this layout.
 */
package com.tormerio.nativeads.base.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAdContainerView extends FrameLayout {

    protected View containerView;
    protected View adTitleView;
    protected View adSubTitleView;
    protected View adBodyView;
    protected View adActionView;
    protected ViewGroup adChoiceView;
    protected ImageView adIconView;
    protected HSNativeAdPrimaryView adPrimaryView;

    public NativeAdContainerView(Context context, View containerView) {
        super(context);
        this.containerView = containerView;
    }

    /**
     * The title, subtitle and body setters accept only TextViews, while the getters return them as
     * plain Views.
     */
    public void setAdTitleView(TextView tv) {
        this.adTitleView = tv;
    }

    public void setAdSubTitleView(TextView tv) {
        this.adSubTitleView = tv;
    }

    public void setAdBodyView(TextView tv) {
        this.adBodyView = tv;
    }

    /**
     * Any View is accepted for the action, while AdmobNativeAd only sets its text when it is a
     * TextView or Button.
     */
    public void setAdActionView(View actionView) {
        this.adActionView = actionView;
    }

    public void setAdChoiceView(ViewGroup choiceView) { this.adChoiceView = choiceView; }

    public void setAdIconView(ImageView iconView) {
        this.adIconView = iconView;
    }

    public void setAdPrimaryView(HSNativeAdPrimaryView primaryView) {
        this.adPrimaryView = primaryView;
    }

    public View getContainerView() {
        return containerView;
    }

    public View getAdTitleView() {
        return adTitleView;
    }

    public View getAdSubTitleView() {
        return adSubTitleView;
    }

    public View getAdBodyView() {
        return adBodyView;
    }

    public View getAdActionView() {
        return adActionView;
    }

    public ImageView getAdIconView() {
        return adIconView;
    }

    public ViewGroup getAdChoiceView() {
        return adChoiceView;
    }

    public HSNativeAdPrimaryView getAdPrimaryView() {
        return adPrimaryView;
    }

}
