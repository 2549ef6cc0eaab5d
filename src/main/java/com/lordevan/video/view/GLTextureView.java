package com.lordevan.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The preview's view. A GLDisplay draws into its SurfaceTexture.
 */
public class GLTextureView extends TextureView {

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
