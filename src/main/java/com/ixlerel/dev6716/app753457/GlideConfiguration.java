package com.ixlerel.dev6716.app753457;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a_2 {

    @Override
    public final void a(f_2 builder) {
        // Assigns PREFER_ARGB_8888 to builder.g; nothing else on the builder is changed.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
