package com.lordevan.video.gfx;

import android.opengl.GLES20;

public final class RenderTarget
{
  public int width;
  public int height;
  /**
   * -12345 marks "not allocated", which release() relies on to skip deleting a second time.
   */
  public int textureId = -12345;
  public int framebufferId = -12345;
  
  private RenderTarget() {}
  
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
   * Leaves both the new texture and the new framebuffer bound when it returns.
   */
  public static RenderTarget create(int width, int height)
  {
    RenderTarget localRenderTarget = new RenderTarget();
    localRenderTarget.width = width;
    localRenderTarget.height = height;
    int[] textureIds = new int[1];
    GLES20.glGenTextures(1, textureIds, 0);
    localRenderTarget.textureId = textureIds[0];
    GLES20.glBindTexture(3553, localRenderTarget.textureId);
    // Nearest filtering when minifying, linear when magnifying, and clamp-to-edge on both axes.
    GLES20.glTexParameterf(3553, 10241, 9728.0F);
    GLES20.glTexParameterf(3553, 10240, 9729.0F);
    GLES20.glTexParameteri(3553, 10242, 33071);
    GLES20.glTexParameteri(3553, 10243, 33071);
    int[] framebufferIds = new int[1];
    GLES20.glGenFramebuffers(1, framebufferIds, 0);
    localRenderTarget.framebufferId = framebufferIds[0];
    GLES20.glBindFramebuffer(36160, localRenderTarget.framebufferId);
    GLES20.glFramebufferTexture2D(36160, 36064, 3553, localRenderTarget.textureId, 0);
    // Allocates RGBA bytes storage of width*height*4 bytes, e.g. 1280x720 gives 3,686,400 bytes,
    // with undefined contents.
    GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
    return localRenderTarget;
  }
}
