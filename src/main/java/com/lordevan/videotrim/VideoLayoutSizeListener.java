/*
 * Resizes the activity's TextureView so the whole video fits inside the area reported by the
 * VideoLayout, and gives the control bar a layout weight of 1 so it fills the remaining space. It
 * reads the video size and the views straight from the TrimActivity.
 */
package com.lordevan.videotrim;

import android.widget.LinearLayout;

import com.lordevan.videotrim.view.VideoLayout;

final class VideoLayoutSizeListener implements VideoLayout.VideoLayoutListener {
    final TrimActivity activity;

    VideoLayoutSizeListener(TrimActivity activity) {
        this.activity = activity;
    }

    // Fits the texture view into the available area while keeping the video's aspect ratio
    @Override
    public final void onSizeChanged(int width, int height) {
        // An area of 2000x1000 (ratio 2.0) with a 1920x1080 video (1.78) takes the height branch,
        // giving 1777x1000. A 1080x1920 area gives 1080x607.
        if (((float) width) / ((float) height) > ((float) this.activity.videoWidth) / ((float) this.activity.videoHeight)) {
            this.activity.textureView.getLayoutParams().height = height;
            this.activity.textureView.getLayoutParams().width = (int) (((float) height) * (((float) this.activity.videoWidth) / ((float) this.activity.videoHeight)));
        } else {
            this.activity.textureView.getLayoutParams().width = width;
            this.activity.textureView.getLayoutParams().height = (int) (((float) width) * (((float) this.activity.videoHeight) / ((float) this.activity.videoWidth)));
        }
        ((LinearLayout.LayoutParams) this.activity.controlBar.getLayoutParams()).weight = 1.0f;
    }

    @Override
    public final void onLayoutChanged() {
    }
}
