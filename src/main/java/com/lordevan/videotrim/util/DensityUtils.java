/*
 * Converts density-independent pixels to whole pixels using the display density.
 */
package com.lordevan.videotrim.util;

import android.content.res.Resources;

/**
 * View utilities
 *
 */
public final class DensityUtils {

    /**
     * From DPs to Pixels
     */
    public static int dpToPx(Resources res, float dpValue) {
        float scale = res.getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest value for positive input: 3dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.0, which casts to 5 rather than truncating to 4.
        return (int) (dpValue * scale + 0.5f);
    }
}
