package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdChoicesView: an empty view in the ad's AdChoices slot.

import android.content.Context;
import android.widget.RelativeLayout;

public class AdChoicesView extends RelativeLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
