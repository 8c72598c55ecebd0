/*
 * Wraps one native ad and builds its view once, on the first getView call. The item layout is
 * inflated and wrapped in a container from NativeAdFactory, with its image and ad-choice slots
 * set, and the ad is registered against that container. Later calls return the same container,
 * which the pager relies on when it removes a page by asking for its view again.
 */
package com.tormerio.affiliateads.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.affiliateads.R;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;
import com.tormerio.nativeads.base.api.NativeAdContainerView;
import com.tormerio.nativeads.base.api.NativeAdFactory;

public class HeaderAdItem {

    private BaseNativeAd nativeAd;
    private NativeAdContainerView adView;

    public HeaderAdItem(BaseNativeAd ad){
        nativeAd = ad;
    }

    public BaseNativeAd getNativeAd(){
        return nativeAd;
    }

    public View getView(Context context,final ViewGroup parent) {
        if (adView==null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View adContainerView = mInflater.inflate(R.layout.affiliateads_header_item, parent, false);
            NativeAdContainerView containerView = NativeAdFactory.getInstance().createContainerView(context,adContainerView);
            containerView.setAdPrimaryView((HSNativeAdPrimaryView)adContainerView.findViewById(R.id.ad_image));
            containerView.setAdChoiceView((ViewGroup)adContainerView.findViewById(R.id.header_ad_choice));
            nativeAd.registerView(context,containerView);
            adView = containerView;
        }
        return adView;
    }

}
