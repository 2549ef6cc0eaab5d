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
   * Returns the shader handle, or 0 if compilation fails; the failed shader is deleted after its
   * info log is written.
   */
  private static int compileShader(int paramInt, String paramString)
  {
    int i = GLES20.glCreateShader(paramInt);
    checkGlError("glCreateShader type=" + String.valueOf(paramInt));
    GLES20.glShaderSource(i, paramString);
    GLES20.glCompileShader(i);
    int[] arrayOfInt = new int[1];
    // 35713 is GL_COMPILE_STATUS, which is 0 when compilation failed.
    GLES20.glGetShaderiv(i, 35713, arrayOfInt, 0);
    if (arrayOfInt[0] == 0)
    {
      Log.e("GlUtils", "Could not compile shader " + paramInt + ":");
      Log.e("GlUtils", " " + GLES20.glGetShaderInfoLog(i));
      GLES20.glDeleteShader(i);
      i = 0;
    }
    return i;
  }
  
  /**
   * Returns a linked program handle, or 0 if either shader fails to compile or the link fails.
   */
  public static int createProgram(String vertexSource, String fragmentSource)
  {
    int i = compileShader(35633, vertexSource);
    int j = 0;
    if (i == 0) {
      return 0;
    }
    int k = compileShader(35632, fragmentSource);
    if (k == 0) {
      GLES20.glDeleteShader(i);
      return 0;
    }
    int m = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    if (m == 0) {
      Log.e("GlUtils", "Could not create program");
    }
    GLES20.glAttachShader(m, i);
    checkGlError("glAttachShader");
    GLES20.glAttachShader(m, k);
    checkGlError("glAttachShader");
    GLES20.glLinkProgram(m);
    // The program keeps the attached shaders; they are freed with it.
    GLES20.glDeleteShader(i);
    GLES20.glDeleteShader(k);
    int[] arrayOfInt = new int[1];
    GLES20.glGetProgramiv(m, 35714, arrayOfInt, 0);
    // 35714 is GL_LINK_STATUS; anything other than GL_TRUE (1) deletes the program and returns 0.
    if (arrayOfInt[0] != 1)
    {
      Log.e("GlUtils", "Could not link program: ");
      Log.e("GlUtils", GLES20.glGetProgramInfoLog(m));
      GLES20.glDeleteProgram(m);
    }
    else
    {
      j = m;
    }
    return j;
  }
  
  /**
   * Any pending GL error throws here, including one left by an earlier, unrelated call.
   */
  private static void checkGlError(String paramString)
  {
    int i = GLES20.glGetError();
    if (i != 0)
    {
      Log.e("GlUtils", paramString + ": glError " + i);
      throw new RuntimeException(paramString + ": glError " + i);
    }
  }
  
  /**
   * Returns an ARGB_8888 copy of the asset, or null if the asset cannot be opened.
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
    Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas localCanvas = new Canvas();
    localCanvas.setBitmap(resultBitmap);
    Paint localPaint = new Paint();
    localPaint.setFilterBitmap(true);
    localCanvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, localPaint);
    // The decoded source is released here; only the redrawn copy is returned.
    sourceBitmap.recycle();
    return resultBitmap;
  }
}
