package com.lordevan.video.texture;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lordevan.video.VideoOutput;
import com.lordevan.video.gfx.GlUtils;
import com.lordevan.video.gfx.RenderTarget;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Draws an external (OES) texture, such as a decoder's SurfaceTexture frame, into the current
 * surface: cropped by the texture coordinates and turned by the rotation. With a callback (the
 * filter), the frame is drawn into an offscreen RenderTarget first and the callback draws that to
 * the surface. All calls run on the thread whose GL context is current.
 */
public class TextureRender {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * A triangle strip over all of clip space: bottom left, bottom right, top left, top right.
     * Texture coordinates come in the same order.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_FRAME = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public int width;
    public int height;
    public int textureId;

    /**
     * The SurfaceTexture's transform for the latched frame; identity until one is copied in.
     */
    public final float[] texMatrix = new float[16];

    private final float[] mvpMatrix = new float[16];
    private final FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private int program = 0;
    private int mvpLoc;
    private int stLoc;
    private int positionLoc;
    private int texCoordLoc;

    private VideoOutput callback;
    private RenderTarget target;
    private int filterType = 0;
    private HashMap<String, String> options;

    public TextureRender(int width, int height, int textureId) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;

        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
        vertexBuffer = toBuffer(VERTICES);
        texCoordBuffer = toBuffer(FULL_FRAME);
    }

    public final void init() {
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }

        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stLoc = GLES20.glGetUniformLocation(program, "uSTMatrix");

        rebuildOutput();
    }

    /**
     * Remakes the offscreen target at the current width and height and tells the callback the new
     * size. Without a callback nothing is drawn offscreen.
     */
    public final void rebuildOutput() {
        if (target != null) {
            target.release();
            target = null;
        }

        if (callback != null) {
            target = RenderTarget.create(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            callback.setSize(width, height);
        }
    }

    /**
     * The target for a new callback is made on the next draw.
     */
    public final void setCallback(VideoOutput callback) {
        if (target != null) {
            target.release();
            target = null;
        }
        this.callback = callback;
    }

    /**
     * The filter type and options handed to the callback on every draw.
     */
    public final void setMetadata(int type, HashMap<String, String> options) {
        this.filterType = type;
        this.options = options;
    }

    /**
     * texCoords are eight values in VERTICES order; rotation turns the picture counterclockwise by
     * that many degrees.
     */
    public final void setTexCoords(int rotation, float[] texCoords) {
        texCoordBuffer = toBuffer(texCoords);
        Matrix.setRotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f);
    }

    /**
     * Draws the external texture. invert turns the picture upside down, so rows read back with
     * glReadPixels come out top first.
     */
    public final void drawFrame(int textureId, boolean invert) {
        if (callback != null && target == null) {
            rebuildOutput();
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, callback != null ? target.framebufferId : 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float[] mvp = mvpMatrix;
        if (invert) {
            float[] flip = new float[16];
            Matrix.setIdentityM(flip, 0);
            flip[5] = -1f;
            mvp = new float[16];
            Matrix.multiplyMM(mvp, 0, flip, 0, mvpMatrix, 0);
        }

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(stLoc, 1, false, texMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // The callback draws the offscreen copy into the surface (framebuffer 0).
        if (callback != null) {
            callback.configure(0, target.textureId, filterType, options);
        }
    }

    /**
     * Reads the drawn surface back, top row first.
     */
    public final Bitmap readBitmap() {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        pixels.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        ((Buffer) pixels).rewind();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);

        // GL rows start at the bottom.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1f, -1f);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        bitmap.recycle();
        return result;
    }

    public final void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (target != null) {
            target.release();
            target = null;
        }
        if (callback != null) {
            callback.finish();
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
