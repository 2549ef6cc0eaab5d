package com.lordevan.videotrim.glide;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.e.a_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.b.f;

public class MyGlideModule implements a_2 {
    @Override
    public final void a(Context context, GlideBuilder builder) {
        builder.h = new f(context, (byte) 0);
        // Decoded bitmaps prefer the 32-bit ARGB_8888 format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
