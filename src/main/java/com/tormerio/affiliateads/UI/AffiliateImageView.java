/*
 * Image view that, in each of its constructors, fills the inherited ad tracker from
 * NetworkStateHelper when it is still null, so every instance gets the shared tracker without
 * setup by the caller.
 */
package com.tormerio.affiliateads.UI;

import android.content.Context;
import android.util.AttributeSet;

import com.tormerio.affiliateads.NetworkStateHelper;
import com.tormerio.affiliateads.image.UrlImageView;

public class AffiliateImageView extends UrlImageView {

    public AffiliateImageView(Context context) {
        super(context);
        init();
    }

    public AffiliateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AffiliateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the superclass constructor has returned, so a tracker that the superclass has
     * already set is kept.
     */
    private void init() {
        // Fall back to the shared ad tracker when none is set yet
        if (adTracker == null) {
            adTracker = NetworkStateHelper.getAdTracker();
        }
    }
}
