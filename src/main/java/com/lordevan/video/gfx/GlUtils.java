/*
 * Wraps OpenGL ES 2.0 setup and asset loading for the renderer. createProgram compiles a vertex
 * and a fragment shader through compileShader, links them, and returns a program handle or 0 on
 * failure, logging the GL info log. checkGlError runs after the create and attach calls and turns
 * any pending GL error into a RuntimeException. loadBitmap is independent of GL and returns an
 * ARGB_8888 copy of an asset image. The GL methods need a current GL context on the calling
 * thread.
 */
package com.lordevan.video.gfx;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class GlUtils
{
  /**
   * Returns a shader handle, or 0 after logging the info log and deleting the shader when
   * compilation fails; callers test for 0.
   */
  private static int compileShader(int type, String source)
  {
    int shader = GLES20.glCreateShader(type);
    checkGlError("glCreateShader type=" + String.valueOf(type));
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    // GL_COMPILE_STATUS is 0 when compilation failed.
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0)
    {
      Log.e("GlUtils", "Could not compile shader " + type + ":");
      Log.e("GlUtils", " " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }
    return shader;
  }
  
  /**
   * On a fragment-shader failure the already compiled vertex shader is deleted before returning 0.
   * On a link failure the program is deleted and 0 returned, so a nonzero result is always a
   * linked program.
   */
  public static int createProgram(String vertexSource, String fragmentSource)
  {
    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    int result = 0;
    if (vertexShader == 0) {
      return 0;
    }
    int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (fragmentShader == 0) {
      GLES20.glDeleteShader(vertexShader);
      return 0;
    }
    int program = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    if (program == 0) {
      Log.e("GlUtils", "Could not create program");
    }
    GLES20.glAttachShader(program, vertexShader);
    checkGlError("glAttachShader");
    GLES20.glAttachShader(program, fragmentShader);
    checkGlError("glAttachShader");
    GLES20.glLinkProgram(program);
    // The program keeps the attached shaders; they are freed with it.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragmentShader);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    // A link status other than GL_TRUE deletes the program and returns 0.
    if (status[0] != GLES20.GL_TRUE)
    {
      Log.e("GlUtils", "Could not link program: ");
      Log.e("GlUtils", GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
    }
    else
    {
      result = program;
    }
    return result;
  }
  
  /**
   * glGetError reports the oldest pending flag, which may come from an earlier GL call rather than
   * the operation named in the message.
   */
  private static void checkGlError(String op)
  {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR)
    {
      Log.e("GlUtils", op + ": glError " + error);
      throw new RuntimeException(op + ": glError " + error);
    }
  }
  
  /**
   * Returns null only when the asset cannot be opened or read.
   */
  public static Bitmap loadBitmap(Context paramContext, String paramString)
  {
    AssetManager localAssetManager = paramContext.getAssets();
    Bitmap sourceBitmap;
    try
    {
      InputStream localInputStream = localAssetManager.open(paramString);
      sourceBitmap = BitmapFactory.decodeStream(localInputStream);
      localInputStream.close();
    }
    catch (IOException localIOException)
    {
      return null;
    }
    // Redrawing onto a new ARGB_8888 bitmap gives a fixed pixel format whatever format the decoder
    // chose; the source is then recycled.
    Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas localCanvas = new Canvas();
    localCanvas.setBitmap(resultBitmap);
    Paint localPaint = new Paint();
    localPaint.setFilterBitmap(true);
    localCanvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, localPaint);
    sourceBitmap.recycle();
    return resultBitmap;
  }
}
