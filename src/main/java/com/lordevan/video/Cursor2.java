package com.lordevan.video;

/**
 * VideoWriter holds one in its public source field.
 */
public interface Cursor2 {
  public boolean hasNext();

  public long getPosition();
}
