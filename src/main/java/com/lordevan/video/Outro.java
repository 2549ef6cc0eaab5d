package com.lordevan.video;

/**
 * VideoWriter holds one in its public source field.
 */
public interface Cursor2 {
  public boolean hasNext();

  public long getPosition();

  /**
   * How long it shows after the last clip, in microseconds.
   */
  public long getDuration();
}
