package com.mivorio.dev230101.app298732;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {

        // Decodes images at full 32-bit colour rather than the smaller default format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
