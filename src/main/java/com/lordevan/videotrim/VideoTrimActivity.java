package com.lordevan.videotrim;

import android.widget.TextView;

/**
 * The About screen; AboutActivity_ binds its views and clicks.
 */
public class VideoTrimActivity extends BaseActivity {
    TextView versionView;
    /** Counts taps on the icon. */
    int tapCount;
}
