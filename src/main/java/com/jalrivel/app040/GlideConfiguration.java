package com.jalrivel.app040;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Defines the Glide configuration for the app
 */
public class GlideConfiguration implements a {
    /**
     * Sets a single field on the passed object; nothing is returned.
     */
    @Override
    public final void a(f_2 build) {
        // defines the RGB/Alpha preference for all image decoder services
        build.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
