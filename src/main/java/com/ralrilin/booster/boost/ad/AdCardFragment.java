/*
 * Builds a native ad card from the ad passed to setAdData, which must be called before the view is
 * created because adData is used without a null check. The layout's title, subtitle, icon, action,
 * image, choice and body views are bound to a container from the ad library, then the texts are
 * filled, the body or no-body layout is picked and the primary image is sized. The container is
 * registered with the ad and returned in place of rootView, and the ad is released when the view
 * is destroyed.
 */
package com.ralrilin.booster.boost.ad;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;
import com.ralrilin.booster.R;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;

import java.io.File;
import java.net.URI;

public class AdCardFragment extends BaseAdFragment {
    /**
     * Set through setAdData before the view is created and released in onDestroyView.
     */
    private com.tormerio.nativeads.base.api.BaseNativeAd adData;

    private View hasBodyLayout;
    private View noBodyLayout;

    public void setAdData(com.tormerio.nativeads.base.api.BaseNativeAd adData) {
        this.adData = adData;
    }

    @Override
    public void loadData() {
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.ad_ad_card, null);
        // The returned container wraps rootView, so the container is what the fragment actually
        // shows.
        com.tormerio.nativeads.base.api.NativeAdContainerView adContainerView = com.tormerio.nativeads.base.api.NativeAdFactory.getInstance().createContainerView(getContext(), rootView);
        adContainerView.setAdTitleView((TextView) rootView.findViewById(R.id.ad_title));
        adContainerView.setAdSubTitleView((TextView) rootView.findViewById(R.id.ad_subtitle));
        adContainerView.setAdActionView(rootView.findViewById(R.id.ad_call_to_action));
        ImageView imageView = (ImageView) rootView.findViewById(R.id.ad_icon);
        adContainerView.setAdIconView(imageView);
        // The icon view is hidden when adData.getAdId() is empty.
        if (TextUtils.isEmpty(adData.getAdId())) {
            imageView.setVisibility(View.GONE);
        }
        adContainerView.setAdPrimaryView((HSNativeAdPrimaryView) rootView.findViewById(R.id.ad_cover_img));
        adContainerView.setAdChoiceView((ViewGroup) rootView.findViewById(R.id.ad_conner));
        adContainerView.setAdBodyView((TextView) rootView.findViewById(R.id.ad_body));
        // For this one vendor the layout depends on whether the body has non-whitespace text;
        // without a body the action binding moves to the no-body button so the registered action
        // is the visible one.
        if (adData.getVendor() == com.tormerio.nativeads.base.api.BaseNativeAd.AdVendor.ADMOB) {
            hasBodyLayout = rootView.findViewById(R.id.layout_has_body);
            noBodyLayout = rootView.findViewById(R.id.layout_no_body);
            if (TextUtils.isEmpty(adData.getBody().trim())) {
                hasBodyLayout.setVisibility(View.GONE);
                noBodyLayout.setVisibility(View.VISIBLE);
                adContainerView.setAdActionView(rootView.findViewById(R.id.no_body_ad_call_to_action));
            } else {
                hasBodyLayout.setVisibility(View.VISIBLE);
                noBodyLayout.setVisibility(View.GONE);
            }
        }

        // The body shows only if adData.getBody() has non-whitespace text, and it is shown untrimmed.
        if (!TextUtils.isEmpty(adData.getBody().trim())) {
            adContainerView.getAdBodyView().setVisibility(View.VISIBLE);
            ((TextView) adContainerView.getAdBodyView()).setText(adData.getBody());
        } else {

            adContainerView.getAdBodyView().setVisibility(View.GONE);
        }

        ((TextView) adContainerView.getAdTitleView()).setText(adData.getTitle().replace("&nbsp;", ""));

        // A null, empty or all-space subtitle is hidden; otherwise it is trimmed and wrapped in
        // parentheses, so " Lite " shows as "(Lite)".
        if (TextUtils.isEmpty(adData.getSubTitle()) || TextUtils.isEmpty(adData.getSubTitle().trim())) {
            adContainerView.getAdSubTitleView().setVisibility(View.GONE);
        } else {
            ((TextView) adContainerView.getAdSubTitleView()).setText(String.format("(%s)", adData.getSubTitle().trim()));
        }

        ((TextView) adContainerView.getAdActionView()).setText(adData.getCallToAction());

        // Card content width: screen width minus the card's horizontal margins
        int content_width = SystemUtils.getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(22);

        // Without an image key the image gets a 2:1 box: on a 1080 px screen where 22 dp is 66 px,
        // that is 1014 by 507. With a key, the key is read as a file URI and only the image bounds
        // are decoded, not its pixels.
        if (TextUtils.isEmpty(adData.getAdKey())) {
            adContainerView.getAdPrimaryView().getLayoutParams().height = content_width / 2;
            adContainerView.getAdPrimaryView().getLayoutParams().width = content_width;

        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(URI.create(adData.getAdKey())).getAbsolutePath(), options);
            // Landscape images keep their aspect ratio at full width: a 1200 by 628 image in a
            // 1014 px width gets 1014 * 628 / 1200 = 530 px after integer division. Portrait,
            // square or undecodable images fall back to the 2:1 box.
            if (options.outWidth > options.outHeight) {
                adContainerView.getAdPrimaryView().getLayoutParams().width = content_width;
                adContainerView.getAdPrimaryView().getLayoutParams().height = content_width * options.outHeight / options.outWidth;
            } else {
                adContainerView.getAdPrimaryView().getLayoutParams().height = content_width / 2;
                adContainerView.getAdPrimaryView().getLayoutParams().width = content_width;
            }
        }

        // Registration comes after every view is bound, filled and sized.
        adData.registerView(getContext(), adContainerView);
        return adContainerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad is released only after the base class has torn down the view.
        adData.release();
    }


}
