/*
 * Renders a video frame through an OpenGL ES 2.0 color lookup, or through a plain copy when the
 * filter id is 0. setSize must run first: it fills the vertex and texture-coordinate buffers that
 * every draw uses. Each configure call rebuilds the shader program and lookup texture only when
 * the filter id changes, then draws one full-screen quad into the given framebuffer. With
 * VIGNETTE_ENABLED, that draw goes to an intermediate texture, and a second pass darkens its edges
 * into the output. finish deletes every GL object it made; all calls need the owning GL context
 * current on the calling thread.
 */
package com.lordevan.videotrim.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.lordevan.video.AppContext;
import com.lordevan.video.VideoOutput;
import com.lordevan.video.gfx.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

public final class LookupFilter implements VideoOutput {
    /**
     * Id 0 loads no image; each other id loads assetPath plus ".png". Ids run 15 to 37 and do not
     * match array positions (index 1 holds id 15).
     */
    private static final FilterEntry[] FILTERS = new FilterEntry[]{new FilterEntry("Original", "Original", 0), new FilterEntry("BleachBypass", "filter/LUT_BleachBypass", 15), new FilterEntry("CandleLight", "filter/LUT_CandleLight", 16), new FilterEntry("CoolContrast", "filter/LUT_CoolContrast", 17), new FilterEntry("DesaturatedFog", "filter/LUT_DesaturatedFog", 18), new FilterEntry("Evening", "filter/LUT_Evening", 19), new FilterEntry("Fall", "filter/LUT_Fall", 20), new FilterEntry("Filmic", "filter/LUT_Filmic", 21), new FilterEntry("Filmic2", "filter/LUT_Filmic2", 22), new FilterEntry("Filmic3", "filter/LUT_Filmic3", 23), new FilterEntry("Filmic4", "filter/LUT_Filmic4", 24), new FilterEntry("Filmic5", "filter/LUT_Filmic5", 25), new FilterEntry("Filmic6", "filter/LUT_Filmic6", 26), new FilterEntry("Filmic7", "filter/LUT_Filmic7", 27), new FilterEntry("Filmic8", "filter/LUT_Filmic8", 28), new FilterEntry("Filmic9", "filter/LUT_Filmic9", 29), new FilterEntry("MatrixBlue", "filter/LUT_MatrixBlue", 30), new FilterEntry("MatrixGreen", "filter/LUT_MatrixGreen", 31), new FilterEntry("NightDark", "filter/LUT_Night_Dark", 32), new FilterEntry("Night1", "filter/LUT_Night1", 33), new FilterEntry("Night2", "filter/LUT_Night2", 34), new FilterEntry("StrongAmber", "filter/LUT_StrongAmber", 35), new FilterEntry("Warm", "filter/LUT_Warm", 36), new FilterEntry("WarmContrast", "filter/LUT_WarmContrast", 37)};
    /**
     * Four UV pairs in the same corner order as VERTEX_COORDS, so x=1 meets u=1 and y=1 meets v=1,
     * and the frame is drawn unflipped.
     */
    static float[] TEXTURE_COORDS = new float[]{1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    // When set, the lookup pass renders into an intermediate texture and a vignette pass draws it to the output
    private static boolean VIGNETTE_ENABLED = false;
    /**
     * Four xyz corners covering clip space from -1 to 1, in triangle-strip order.
     */
    static float[] VERTEX_COORDS = new float[]{1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f};
    /**
     * Id of the filter the current program and lookup texture were built for; 0 means plain copy.
     */
    private int filterType = 0;
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    private int height = 0;
    /**
     * -1 means no program has been built yet; the first configure creates it.
     */
    private int program = -1;
    private int vignetteTextureLoc;
    private int positionAttr;
    private int inputTextureLoc;
    private int texCoordAttr;
    private int lookupTextureLoc;
    private int intensityLoc;
    /**
     * -1 means no lookup texture has been allocated.
     */
    private int lookupTexture = -1;
    private int width = 0;
    private int vignetteProgram = -1;
    private int vignettePositionAttr;
    private int vignetteTexCoordAttr;
    /**
     * -12345 marks the intermediate texture and framebuffer as not allocated.
     */
    private int intermediateTexture = -12345;
    private int intermediateFramebuffer = -12345;

    @Override
    public final void setSize(int width, int height) {
        Log.i("Filter", String.format("beginFilter : %dx%d", width, height));
        this.width = width;
        this.height = height;
        // Direct buffers in native byte order are needed because glVertexAttribPointer reads
        // native memory; 4 bytes per float gives 48 and 32 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = bb.asFloatBuffer();
        this.vertexBuffer.put(VERTEX_COORDS);
        ((Buffer) this.vertexBuffer).position(0);
        bb = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = bb.asFloatBuffer();
        this.texCoordBuffer.put(TEXTURE_COORDS);
        ((Buffer) this.texCoordBuffer).position(0);
        if (VIGNETTE_ENABLED) {
            // Any previous intermediate pair is deleted first, so repeated size changes allocate a
            // fresh pair each time instead of keeping stale ones.
            if (this.intermediateTexture != -12345) {
                GLES20.glDeleteTextures(1, new int[]{this.intermediateTexture}, 0);
                this.intermediateTexture = -12345;
                GLES20.glDeleteFramebuffers(1, new int[]{this.intermediateFramebuffer}, 0);
                this.intermediateFramebuffer = -12345;
            }
            int[] tmp = new int[1];
            GLES20.glGenTextures(1, tmp, 0);
            this.intermediateTexture = tmp[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.intermediateTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            tmp = new int[1];
            GLES20.glGenFramebuffers(1, tmp, 0);
            this.intermediateFramebuffer = tmp[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.intermediateFramebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.intermediateTexture, 0);
            // Allocates width x height RGBA storage with no initial data for the intermediate
            // texture, which is still bound at this point.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
    }

    @Override
    public final void configure(int inputFramebuffer, int inputTexture, int filterType, HashMap<String, String> parameters) {
        int i;
        // Rebuilds only when the filter id changed or no program exists; otherwise this call just
        // draws.
        if (this.filterType != filterType || this.program == -1) {
            // i becomes 1 only when crossing between copy (0) and lookup (above 0), because those
            // need different shaders. Going from 16 to 20 keeps the program and swaps only the
            // image.
            if (this.filterType == 0 && filterType > 0) {
                i = 1;
            } else if (this.filterType > 0 && filterType == 0) {
                i = 1;
            } else {
                i = 0;
            }
            if (!(i == 0 || this.program == -1)) {
                GLES20.glDeleteProgram(this.program);
                this.program = -1;
            }
            // The vignette program is built once and kept across filter changes.
            if (VIGNETTE_ENABLED && this.vignetteProgram == -1) {
                String vertexShader = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
                String fragmentShader = " uniform sampler2D inputImageTexture;\n varying highp vec2 textureCoordinate;\n \n uniform lowp vec2 vignetteCenter;\n uniform lowp vec3 vignetteColor;\n uniform highp float vignetteStart;\n uniform highp float vignetteEnd;\n uniform highp float vignetteWeight;\n \n void main()\n {\n   lowp vec4 sourceImageColor = texture2D(inputImageTexture, textureCoordinate);\n   lowp float d = distance(textureCoordinate, vec2(0.5, 0.5));\n   lowp float percent = smoothstep(0.3, 0.8, d)*0.8;\n   gl_FragColor = vec4(mix(sourceImageColor.rgb, vec3(0.0, 0.0, 0.0), percent), sourceImageColor.a);\n }";
                this.vignetteProgram = GlUtils.createProgram(vertexShader, fragmentShader);
                this.vignettePositionAttr = GLES20.glGetAttribLocation(this.vignetteProgram, "position");
                this.vignetteTextureLoc = GLES20.glGetUniformLocation(this.vignetteProgram, "inputImageTexture");
                this.vignetteTexCoordAttr = GLES20.glGetAttribLocation(this.vignetteProgram, "inputTextureCoordinate");
            }
            if (this.program == -1) {
                if (filterType == 0) {
                    this.program = GlUtils.createProgram("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
                    this.positionAttr = GLES20.glGetAttribLocation(this.program, "position");
                    this.inputTextureLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
                    this.texCoordAttr = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
                    // The copy shader has no lookup or intensity uniforms, so those locations are
                    // zeroed and later go unused because filterType is 0.
                    this.lookupTextureLoc = 0;
                    this.intensityLoc = 0;
                } else {
                    // The lookup image is read as 16 side-by-side tiles, each 1/16 wide (a 256x16
                    // layout, given the half-texel offsets). Blue picks the tile, and red and
                    // green pick the texel inside it. Blue 0.5 gives 7.5, so tiles 7 and 8 are
                    // mixed half and half. Red 0 then lands at x = 0.4375 + 0.5/256.
                    this.program = GlUtils.createProgram("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2;\n uniform lowp float intensity;\n \n void main()\n {\n     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n     \n     mediump float blueColor = textureColor.b * 15.0;\n     \n     mediump vec2 quad1;\n     quad1.y = floor(floor(blueColor) / 16.0);\n     quad1.x = floor(blueColor) - (quad1.y * 16.0);\n     \n     mediump vec2 quad2;\n     quad2.y = floor(ceil(blueColor) / 16.0);\n     quad2.x = ceil(blueColor) - (quad2.y * 16.0);\n     \n     highp vec2 texPos1;\n     texPos1.x = (quad1.x * 0.0625) + 0.5/256.0 + ((0.0625 - 1.0/256.0) * textureColor.r);\n     texPos1.y = (quad1.y * 1.0) + 0.5/16.0 + ((1.0 - 1.0/16.0) * textureColor.g);\n     \n     highp vec2 texPos2;\n     texPos2.x = (quad2.x * 0.0625) + 0.5/256.0 + ((0.0625 - 1.0/256.0) * textureColor.r);\n     texPos2.y = (quad2.y * 1.0) + 0.5/16.0 + ((1.0 - 1.0/16.0) * textureColor.g);\n     \n     lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n     lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n     \n     lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n     \n     gl_FragColor = vec4(mix(textureColor.rgb, newColor.rgb, intensity), textureColor.w);\n }");
                    this.positionAttr = GLES20.glGetAttribLocation(this.program, "position");
                    this.inputTextureLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
                    this.texCoordAttr = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
                    this.lookupTextureLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
                    this.intensityLoc = GLES20.glGetUniformLocation(this.program, "intensity");
                }
            }
            if (filterType != 0) {
                String assetPath = null;
                i = 0;
                // Searches for the filter id rather than using it as an index: id 20 gives
                // "filter/LUT_Fall". An unknown id leaves assetPath null.
                while (true) {
                    if (i >= FILTERS.length) {
                        break;
                    }
                    FilterEntry filterEntry = FILTERS[i];
                    if (filterEntry.filterId == filterType) {
                        assetPath = filterEntry.assetPath;
                        break;
                    }
                    i++;
                }
                Log.e("LookupFilterEngine", "assetName : " + assetPath + ".png");
                Bitmap lookupImage = GlUtils.loadBitmap(AppContext.getContext(), assetPath + ".png");
                // The first lookup allocates the texture from the bitmap's size. Later ones
                // replace its pixels in place with texSubImage2D, which cannot resize, so every
                // lookup image must match the first one's dimensions.
                if (this.lookupTexture == -1) {
                    int[] tmp = new int[1];
                    GLES20.glGenTextures(1, tmp, 0);
                    this.lookupTexture = tmp[0];
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lookupTexture);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lookupImage, 0);
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lookupTexture);
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, lookupImage);
                }
                // The pixels have already been uploaded to GL, so the bitmap's memory is freed at
                // once.
                lookupImage.recycle();
            } else if (this.lookupTexture != -1) {
                GLES20.glDeleteTextures(1, new int[]{this.lookupTexture}, 0);
                this.lookupTexture = -1;
            }
            this.filterType = filterType;
        }
        // With the vignette on, the lookup pass renders offscreen; otherwise it renders straight
        // into the framebuffer named inputFramebuffer.
        if (VIGNETTE_ENABLED) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.intermediateFramebuffer);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, inputFramebuffer);
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        // The frame is bound on texture unit 0 and the lookup image on unit 1, matching the
        // sampler values set next to each.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(this.inputTextureLoc, 0);
        if (this.filterType != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lookupTexture);
            GLES20.glUniform1i(this.lookupTextureLoc, 1);
            // Intensity is a percentage, 100 by default. 40 gives 0.4, so the output is 60%
            // original color and 40% lookup color. A non-null map must hold the "intensity" key as
            // an integer string.
            i = 100;
            if (parameters != null) {
                i = Integer.parseInt(parameters.get("intensity"));
            }
            GLES20.glUniform1f(this.intensityLoc, ((float) i) / 100.0f);
        }
        // Strides are 12 bytes for 3 floats per position and 8 bytes for 2 floats per UV.
        GLES20.glVertexAttribPointer(this.positionAttr, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionAttr);
        GLES20.glVertexAttribPointer(this.texCoordAttr, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordAttr);
        // Four strip vertices form two triangles that cover the whole target.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Second pass: the intermediate result goes to the output, darkened toward black by up to
        // 80% at a distance of 0.8 from the center.
        if (VIGNETTE_ENABLED) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, inputFramebuffer);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(this.vignetteProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.intermediateTexture);
            GLES20.glUniform1i(this.vignetteTextureLoc, 0);
            GLES20.glVertexAttribPointer(this.vignettePositionAttr, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.vignettePositionAttr);
            GLES20.glVertexAttribPointer(this.vignetteTexCoordAttr, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
            GLES20.glEnableVertexAttribArray(this.vignetteTexCoordAttr);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    /**
     * Frees every GL object and puts each handle back to its sentinel, so a later configure or
     * setSize rebuilds from scratch.
     */
    @Override
    public final void finish() {
        if (this.intermediateTexture != -12345) {
            GLES20.glDeleteTextures(1, new int[]{this.intermediateTexture}, 0);
            this.intermediateTexture = -12345;
            GLES20.glDeleteFramebuffers(1, new int[]{this.intermediateFramebuffer}, 0);
            this.intermediateFramebuffer = -12345;
        }
        if (this.lookupTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.lookupTexture}, 0);
            this.lookupTexture = -1;
        }
        if (this.program != -1) {
            GLES20.glDeleteProgram(this.program);
            this.program = -1;
        }
        if (this.vignetteProgram != -1) {
            GLES20.glDeleteProgram(this.vignetteProgram);
            this.vignetteProgram = -1;
        }
    }

    /**
     * Returns the shared static array itself, so changes to its public entry fields are seen by
     * every caller.
     */
    public static FilterEntry[] getFilters() {
        return FILTERS;
    }

    /**
     * Names come out in table order, so position i matches FILTERS[i], not filter id i.
     */
    public static String[] getFilterNames() {
        String[] names = new String[FILTERS.length];
        int i = 0;
        for (FilterEntry filter : FILTERS) {
            names[i] = filter.name;
            i++;
        }
        return names;
    }

    /**
     * Returns a fresh instance instead of copying fields, so no GL handles are shared; the copy
     * builds its own on its first configure.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return new LookupFilter();
    }

    /**
     * The fresh instance starts with no program and filter id 0, so it rebuilds everything on its
     * first configure.
     */
    @Override
    public final VideoOutput reset() {
        return new LookupFilter();
    }
}
