/*
 * A FrameLayout that always measures itself as a square whose side is the offered height, capped
 * at 110dp; the offered width is ignored. The listener is only stored.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lordevan.videotrim.util.DensityUtils;

public class MaxSizeFixedSquareFrameLayout extends FrameLayout {

    public interface SquareSizeListener {
    }

    private SquareSizeListener listener;

    public MaxSizeFixedSquareFrameLayout(Context context) {
        super(context);
    }

    public MaxSizeFixedSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SquareSizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int maxSize = DensityUtils.dpToPx(getResources(), 110.0F);

        // Example: an offered 500px height at 3x density gives maxSize 330px, so the layout is
        // measured 330x330. An offered 200px stays 200x200.
        if (heightSize > maxSize) {
            heightSize = maxSize;
        }

        widthSize = heightSize;

        // Both specs are EXACTLY, so children are measured against the final square.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
