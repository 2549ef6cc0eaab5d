/*
 * Owns an RGBA texture attached as the colour buffer of a framebuffer object, so a frame can be
 * drawn offscreen and later sampled as a texture. create allocates both GL objects and records the
 * size. release deletes them and marks the target empty. Both need a current GL context.
 */
package com.lordevan.video.gfx;

import android.opengl.GLES20;

public final class RenderTarget
{
  public int width;
  public int height;
  /**
   * -12345 marks "no GL object yet"; release checks textureId against it.
   */
  public int textureId = -12345;
  public int framebufferId = -12345;
  
  private RenderTarget() {}
  
  /**
   * Resetting both ids to the marker makes a second release a no-op.
   */
  public final void release()
  {
    if (this.textureId != -12345)
    {
      GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
      this.textureId = -12345;
      GLES20.glDeleteFramebuffers(1, new int[] { this.framebufferId }, 0);
      this.framebufferId = -12345;
    }
  }
  
  /**
   * The texture and the framebuffer stay bound when this returns. The storage is allocated with
   * null data, so its contents are undefined until drawn. A NEAREST min filter needs no mipmaps,
   * so this single-level texture is complete.
   */
  public static RenderTarget create(int width, int height)
  {
    RenderTarget target = new RenderTarget();
    target.width = width;
    target.height = height;
    int[] textureIds = new int[1];
    GLES20.glGenTextures(1, textureIds, 0);
    target.textureId = textureIds[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target.textureId);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    int[] framebufferIds = new int[1];
    GLES20.glGenFramebuffers(1, framebufferIds, 0);
    target.framebufferId = framebufferIds[0];
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebufferId);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, target.textureId, 0);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    return target;
  }
}
