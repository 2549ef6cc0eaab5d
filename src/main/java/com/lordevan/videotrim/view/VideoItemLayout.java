/*
 * A FrameLayout whose height is always 0.8 times the width it is offered; for a 1000 px width it
 * measures 1000x800.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoItemLayout extends FrameLayout {

    public VideoItemLayout(Context context) {
        super(context);
    }

    public VideoItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The height spec reuses the width's mode, so the parent's height constraint is not
        // consulted.
        int heightSize = (int)(widthSize * 0.8f);

        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(heightSize, widthMeasureMode));
    }
}
