/*
 * Colors a strip under the ad image with a color taken from that image. fillImage resets the strip
 * to the default color, cancels any palette generation still pending from a previous bind, and
 * loads the image. When the image has loaded, applyPaletteColor reuses a color cached in the ad's
 * "mainColor" property or generates a Palette in the background. It then paints the chosen color
 * and caches it back into the ad. colorBottomView and colorTask are shared between the bind path
 * and the asynchronous callbacks.
 */
package com.tormerio.affiliateads.AdPosionUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.affiliateads.AdAnalytics;
import com.tormerio.affiliateads.R;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.image.UrlImageView;
import com.tormerio.commons.utils.HSError;

public class AdPosition23View extends AdPositionView {

    /**
     * Painted on the strip before any image color is known, and again when the palette cannot be
     * built or yields no swatches.
     */
    private final int defaultColor = 0xff808080;
    private View colorBottomView;
    /**
     * Palette generation still running for the last bound ad. fillImage cancels it and onGenerated
     * clears it.
     */
    private AsyncTask colorTask;

    public AdPosition23View(Context context) {
        super(context);
    }

    public AdPosition23View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdPosition23View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void fillImage(final S2CAd ad) {
        if (imageView != null) {
            // Looked up on each bind. A layout without this id leaves it null, and the whole color
            // step is then skipped.
            colorBottomView = findViewById(R.id.color_bottom);
            if (colorBottomView != null) {
                colorBottomView.setBackgroundColor(defaultColor); // Set default color
            }
            // Cancelling keeps a palette computed for the previous ad from recoloring the strip
            // after this ad is bound, since a cancelled AsyncTask does not run its completion
            // callback.
            if (colorTask != null) {
                colorTask.cancel(true);
                colorTask = null;
            }
            imageView.loadImage(ad.getImgUrl(), false, R.mipmap.affiliateads_default_background, new UrlImageView.Callback() {
                @Override
                public void onSuccess() {
                    // There is only a bitmap to sample once the image has loaded. On failure the
                    // strip keeps the default color.
                    if (colorBottomView != null) {
                        applyPaletteColor(imageView.getCurrentBitmap(), ad);
                    }
                }

                @Override
                public void onFailure(HSError hsError) {
                }
            });
        }
    }

    private void applyPaletteColor(Bitmap src, S2CAd ad) {
        // A color cached by an earlier generation for this same ad skips palette work. It was
        // stored with String.valueOf(int), so Integer.valueOf reads it back exactly, e.g.
        // "-16777216" gives -16777216.
        String extra = ad.getExternProperty("mainColor");
        if (!TextUtils.isEmpty(extra)) {
            setColor(Integer.valueOf(extra));
            return;
        }

        Palette.Builder builder;
        // The builder throws on a bitmap it cannot use, such as null. That is logged as a failure
        // and the default color is used.
        try {
            builder = new Palette.Builder(src);
        } catch (Exception e) {
            setColor(defaultColor);
            AdAnalytics.logGetColor("failure");
            return;
        }
        colorTask = builder.generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int colorTmp = defaultColor;
                // Swatches are tried vibrant first, then muted, each in base, dark, light order;
                // the first one present wins.
                if (palette.getSwatches().size() > 0) {
                    Palette.Swatch swatch = palette.getVibrantSwatch();
                    if (swatch == null) {
                        swatch = palette.getDarkVibrantSwatch();
                    }
                    if (swatch == null) {
                        swatch = palette.getLightVibrantSwatch();
                    }
                    if (swatch == null) {
                        swatch = palette.getMutedSwatch();
                    }
                    if (swatch == null) {
                        swatch = palette.getDarkMutedSwatch();
                    }
                    if (swatch == null) {
                        swatch = palette.getLightMutedSwatch();
                    }
                    if (swatch != null) {
                        colorTmp = swatch.getRgb();
                    } else {
                        // Reached only when swatches exist but none matches the six targets.
                        // Scaling to one pixel with filtering gives an averaged color of the
                        // image.
                        colorTmp = Bitmap.createScaledBitmap(imageView.getCurrentBitmap(), 1, 1, true).getPixel(0, 0);
                    }
                    setColor(colorTmp);

                    // Caching in the ad lets a later bind of the same ad take the early return at
                    // the top of applyPaletteColor.
                    ad.putExternProperty("mainColor", String.valueOf(colorTmp));
                    AdAnalytics.logGetColor("success");
                } else {
                    // Nothing is cached here, so the next bind of this ad tries again.
                    setColor(defaultColor);
                    AdAnalytics.logGetColor("failure");
                }
                colorTask = null;
            }
        });
    }

    /**
     * Both callers run only after fillImage's success callback has found colorBottomView non-null.
     */
    private void setColor(int color) {
        colorBottomView.setBackgroundColor(color);
    }
}
