package com.lordevan.video;

/**
 * VideoWriter holds one in its public outro field.
 */
public interface Outro {
  public boolean hasNext();

  public long getPosition();

  /**
   * How long it shows after the last clip, in microseconds.
   */
  public long getDuration();
}
