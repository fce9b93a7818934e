package com.jalrivel.app040;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Defines the Glide configuration for the app
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Sets a single option on the passed builder; nothing is returned.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // defines the RGB/Alpha preference for all image decoder services
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The app has no components of its own to register.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
