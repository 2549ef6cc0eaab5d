package com.lordevan.video.texture;

import android.graphics.SurfaceTexture;

import com.lordevan.video.core.texture.SurfaceTextureRenderer;

/**
 * The exporter's SurfaceTextureRenderer: the decoder writes to surface, waitForFrame latches each
 * new frame and renderFrame draws it into the encoder's surface.
 */
public class FrameRenderer extends SurfaceTextureRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final long FRAME_TIMEOUT_MS = 2500;

    private final Object frameLock = new Object();
    private boolean frameAvailable = false;

    /**
     * With ownContext the renderer makes its own offscreen context, for a decoder that only needs
     * a surface to write to.
     */
    public FrameRenderer(int width, int height, boolean ownContext) {
        this(width, height, 0, ownContext);
    }

    /**
     * Draws a width x height picture into a surface turned by rotation: at 90 and 270 the surface
     * is height x width.
     */
    public FrameRenderer(int width, int height, int rotation, boolean ownContext) {
        super(rotation == 90 || rotation == 270 ? height : width, rotation == 90 || rotation == 270 ? width : height, ownContext);
        outputRotation = rotation;
        // Frames are announced on the main looper when the calling thread has none.
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the decoder's next frame and latches it; throws when none comes in time.
     */
    public final void waitForFrame() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
        updateTexImage();
    }

    public final void renderFrame() {
        draw();
    }
}
