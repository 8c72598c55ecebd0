/*
 * Glide configuration module that adds no components and only sets a custom view tag id, so Glide
 * keeps its request under that key and the view's plain tag stays free.
 */
package com.ralrilin.booster.common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.request.target.ViewTarget;
import com.ralrilin.booster.R;
import com.ralrilin.booster.utils.Logger;

public class MBGlideModule implements com.bumptech.glide.module.GlideModule {

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Logger.debug("MBGlideModule:" + context + " builder:" + builder.toString());
        ViewTarget.setTagId(R.id.glide_tag_id);
    }
}
