/*
 * An ImageView whose reported hit rectangle reaches 10dp beyond its bounds on every side, so any
 * caller using getHitRect gets a larger touch target.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class ExpandedTouchImageView extends ImageView {
    /**
     * Converted once at construction. At a 3x density this is 30px, so a 100x100 view reports a
     * 160x160 hit area.
     */
    private int touchPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());

    public ExpandedTouchImageView(Context context) {
        super(context);
    }

    public ExpandedTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void getHitRect(Rect bounds) {
        bounds.set(getLeft() - touchPadding, getTop() - touchPadding, getRight() + touchPadding, getBottom() + touchPadding);
    }
}
