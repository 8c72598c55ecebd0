/*
 * Receives either the loaded bitmap or an error from an image load.
 */
package com.tormerio.affiliateads.image;

import android.graphics.Bitmap;

import com.tormerio.commons.utils.HSError;

public interface LoadCallback {

    void onLoaded(Bitmap bitmap);

    void onError(HSError error);
}
