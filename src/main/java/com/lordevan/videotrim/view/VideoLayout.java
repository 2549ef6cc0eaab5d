/*
 * A RelativeLayout whose measured height is limited to its width times maxHeightRatio, or forced
 * to that value when fitMax is set. The listener hears the computed size before the children are
 * measured, and is told again after each layout.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VideoLayout extends RelativeLayout {

    private float maxHeightRatio = 1;
    private boolean fitMax = false;

    public interface VideoLayoutListener {
        void onSizeChanged(int width, int height);
        void onLayoutChanged();
    }

    private VideoLayoutListener listener;

    public VideoLayout(Context context) {
        super(context);
    }

    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(VideoLayoutListener listener) {
        this.listener = listener;
    }

    public void setMaxHeightRatio(float maxHeightRatio) {
        this.maxHeightRatio = maxHeightRatio;
    }

    public void setFitMax(boolean fitMax) {
        this.fitMax = fitMax;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (fitMax) {
            // Example: width 1080 and ratio 0.5625 give 607. Without fitMax, an offered height of
            // 500 stays 500 and one of 900 drops to 607.
            heightSize = (int)(widthSize * maxHeightRatio);
        } else if (heightSize > widthSize * maxHeightRatio) {
            heightSize = (int)(widthSize * maxHeightRatio);
        }

        // The new height spec takes the width's mode rather than the offered height's.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, widthMeasureMode);

        // Called on every measure pass, and a single layout can run several.
        if (listener != null) {
            listener.onSizeChanged(widthSize, heightSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Inside a LinearLayout, fixing the height and clearing the weight makes the parent keep
        // the computed height, instead of sharing leftover space by weight, on later passes.
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)getLayoutParams()).height = heightSize;
            ((LinearLayout.LayoutParams)getLayoutParams()).weight = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (listener != null) {
            listener.onLayoutChanged();
        }
    }
}
