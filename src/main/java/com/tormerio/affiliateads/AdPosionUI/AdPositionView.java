/*
 * Provides the base view for an ad slot. The static inflate builds it from a layout, finds the
 * child views by id and records the slot's position id. bindAd then pushes one ad into those
 * children through overridable fill hooks. It also wires the click that opens the ad's click URL
 * and sends the ad's impression. Children the layout lacks stay null and their steps are skipped,
 * so bindAd only fills anything on views created through inflate.
 */
package com.tormerio.affiliateads.AdPosionUI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.affiliateads.AdAnalytics;
import com.tormerio.affiliateads.R;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.UI.AffiliateImageView;
import com.tormerio.commons.utils.Logger;

/**
 * The only function of AdPositionView is keeping ad position id when fill the view. AdPositionView also provided
 * virtual functions for fill title, rating, image, icon and etc.
 */
public class AdPositionView extends RelativeLayout {

    /**
     * Found by id in bindViews. Any that the layout lacks stay null, and the matching fill step
     * does nothing.
     */
    protected TextView titleView;
    protected TextView starView;
    protected AffiliateImageView imageView;
    protected AffiliateImageView iconView;
    protected TextView installView;

    /**
     * Set only by inflate; views created any other way report 0.
     */
    private int adPosition;

    /**
     * Use this method instead of others inflate of LayoutInflater.
     */
    public static AdPositionView inflate(Context context, ViewGroup parent, int adPositionId, int layout) {
        // The cast requires the layout's root element to be AdPositionView or a subclass. With
        // attachToRoot false, parent only supplies layout params and the caller must add the view
        // itself.
        AdPositionView view = (AdPositionView) LayoutInflater.from(context).inflate(layout, parent, false);
        // Children exist only after inflation. Views built straight through the constructors never
        // bind, so bindAd fills nothing on them.
        view.bindViews();
        view.adPosition = adPositionId;
        return view;
    }

    public AdPositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdPositionView(Context context) {
        super(context);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        starView = (TextView) findViewById(R.id.star);
        installView = (TextView) findViewById(R.id.install);
        imageView = (AffiliateImageView) findViewById(R.id.image);
        iconView = (AffiliateImageView) findViewById(R.id.icon);
    }

    public int getAdPosition() {
        return adPosition;
    }

    /**
     * Fills the children through the hooks in a fixed order, then sends the impression. Each call
     * sends one, so binding the same ad twice reports two impressions.
     */
    public void bindAd(S2CAd ad) {
        // A null ad is ignored: no view changes and no impression is sent.
        if (ad != null) {
            // Calls the S2CAd overload below, not View.setOnClickListener, so the slot view itself
            // gets no listener.
            setOnClickListener(ad);
            fillTitle(ad);
            fillRating(ad);
            fillImage(ad);
            fillIcon(ad);
            fillExtras(ad); // Override in child view

            // Every AdPosition should send Impression when show it
            ad.sendImpression();

            if (Logger.isDebugging()) {
                Logger.debug("=============== S2C fill view ===============");
                Logger.debug("Vendor : " + ad.getVendor().name());
                Logger.debug("Ad position : " + getAdPosition());
                Logger.debug("title : " + ad.getTitle());
                Logger.debug("package : " + ad.getPackageName());
                Logger.debug("icon url : " + ad.getIconUrl());
                Logger.debug("image url : " + ad.getImgUrl());
                Logger.debug("===============");
            }
        }
    }

    protected void fillTitle(S2CAd ad) {
        if (titleView != null) {
            titleView.setText(ad.getTitle());
        }
    }

    protected void fillRating(S2CAd ad) {
        if (starView != null) {
            // Shows the float as Java prints it, e.g. 4.5f gives "4.5" and an unset rating gives
            // "0.0".
            starView.setText(String.valueOf(ad.getStoreRating()));
        }
    }

    protected void fillImage(S2CAd ad) {
        if (imageView != null) {
            // No callback here. Subclasses that need the loaded bitmap, such as AdPosition23View,
            // override this method and pass one.
            imageView.loadImage(ad.getImgUrl(), false, R.mipmap.affiliateads_default_background, null);
        }
    }

    protected void fillIcon(S2CAd ad) {
        if (iconView != null) {
            iconView.loadImage(ad.getIconUrl(), false, R.mipmap.affiliateads_default_icon, null);
        }
    }

    protected void fillExtras(S2CAd ad) {
        // Nothing to do
    }

    /**
     * Only the install and image views become clickable; taps on the title, rating or icon do
     * nothing.
     */
    protected void setOnClickListener(final S2CAd ad) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ad.getClickUrl()));

                // Resolving first avoids ActivityNotFoundException when no app can open the URL.
                // In that case nothing opens, but the click is still logged.
                PackageManager packageManager = AppContext.getContext().getPackageManager();
                if (intent.resolveActivity(packageManager) != null) {
                    getContext().startActivity(intent);
                } else {
                    if (Logger.isDebugging()) {
                        Logger.debug("Not install GooglePlay");
                    }
                }

                // The position is 0 for views not created through inflate.
                AdAnalytics.logVendorClicked(ad.getVendor().name(), String.valueOf(getAdPosition()));
            }
        };
        if (installView != null) {
            installView.setOnClickListener(listener);
        }
        if (imageView != null) {
            imageView.setOnClickListener(listener);
        }
    }
}
