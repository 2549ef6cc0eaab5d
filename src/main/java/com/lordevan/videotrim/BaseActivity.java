package com.lordevan.videotrim;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A screen that can cover its content with a progress overlay. contentOverlay is non-null while
 * the overlay shows.
 */
public class BaseActivity extends FragmentActivity {
    View contentOverlay;

    public void showProgress() {
        if (contentOverlay != null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0x80000000);
        // Clickable so taps do not reach the views below.
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) findViewById(android.R.id.content)).addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentOverlay = overlay;
    }

    public void hideProgress() {
        if (contentOverlay != null) {
            ((ViewGroup) contentOverlay.getParent()).removeView(contentOverlay);
            contentOverlay = null;
        }
    }
}
