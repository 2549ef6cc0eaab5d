package com.lordevan.videotrim.util;

import android.graphics.Bitmap;

/**
 * Bitmap utilities
 */
public final class BitmapScaler {

    /**
     * Returns a new bitmap of the given size, filtered; the source is left as it is.
     */
    public static Bitmap scale(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
