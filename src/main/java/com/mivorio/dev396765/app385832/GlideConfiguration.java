/*
 * A Glide module that tells Glide to prefer full ARGB_8888 color when decoding bitmaps, and
 * registers no components of its own.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its standard loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
