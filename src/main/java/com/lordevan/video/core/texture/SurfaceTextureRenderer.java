package com.lordevan.video.core.texture;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.lordevan.video.Outro;
import com.lordevan.video.VideoOutput;
import com.lordevan.video.texture.EglCore;
import com.lordevan.video.texture.TextureRender;

import java.util.HashMap;

/**
 * Owns a decoder's output: a Surface over a SurfaceTexture on an external OES texture
 * (outputTextureId), and draws the latched frame through TextureRender and the filter into the
 * current GL surface. Built and used on the thread whose context is current, or, with ownContext,
 * on a small offscreen context of its own.
 */
public class SurfaceTextureRenderer {

    public int width;
    public int height;
    public TextureRender textureRender;
    public Surface surface;
    public int outputTextureId;

    protected SurfaceTexture surfaceTexture;

    /**
     * Degrees the output surface is turned from the picture: the picture is drawn turned
     * counterclockwise by this, less the clip's rotation.
     */
    protected int outputRotation = 0;

    private EglCore eglCore;
    private Outro outro;

    public SurfaceTextureRenderer(int width, int height, boolean ownContext) {
        this.width = width;
        this.height = height;

        if (ownContext) {
            eglCore = new EglCore(width, height);
            if (!EGL14.eglMakeCurrent(eglCore.eglDisplay, eglCore.eglSurface, eglCore.eglSurface, eglCore.eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        outputTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, outputTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        surfaceTexture = new SurfaceTexture(outputTextureId);
        surface = new Surface(surfaceTexture);

        textureRender = new TextureRender(width, height, outputTextureId);
        textureRender.init();
    }

    public final void setFilter(VideoOutput filter) {
        textureRender.setCallback(filter);
    }

    /**
     * The overlay shown after the last clip; null ends it.
     */
    public final void setOutro(Outro outro) {
        this.outro = outro;
    }

    /**
     * The filter type and its options.
     */
    public final void setMetadata(int type, HashMap<String, String> options) {
        textureRender.setMetadata(type, options);
    }

    /**
     * Latches the newest decoded frame into the texture.
     */
    public final void updateTexImage() {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureRender.texMatrix);
    }

    public final void draw() {
        textureRender.drawFrame(outputTextureId, false);
    }

    /**
     * Shows crop (in src's pixels) of a frame the size of src, turned clockwise by rotation.
     */
    public final void setTransform(int rotation, RectF src, RectF crop) {
        textureRender.setTexCoords(outputRotation - rotation, computeTexCoords(src, crop, false));
    }

    public void release() {
        textureRender.release();
        surface.release();
        surfaceTexture.release();

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Texture coordinates of crop inside src, in TextureRender's vertex order (bottom left, bottom
     * right, top left, top right). Texture rows run bottom up, so the crop's top is 1 - top /
     * height; flip swaps top and bottom. For example, src 0,0-100,100 and crop 25,0-75,50 give u
     * 0.25 to 0.75 and v 0.5 to 1.
     */
    public static float[] computeTexCoords(RectF src, RectF crop, boolean flip) {
        float left = (crop.left - src.left) / src.width();
        float right = (crop.right - src.left) / src.width();
        float top = 1f - (crop.top - src.top) / src.height();
        float bottom = 1f - (crop.bottom - src.top) / src.height();

        if (flip) {
            float swap = top;
            top = bottom;
            bottom = swap;
        }

        return new float[]{left, bottom, right, bottom, left, top, right, top};
    }
}
