/*
 * Stores itself in a static field, then runs the parent's onCreate.
 */
package com.lordevan.videotrim;

public final class BaseApplication_ extends VideoTrimApplication
{
  private static VideoTrimApplication instance;

  @Override
  public final void onCreate()
  {
    instance = this;
    super.onCreate();
  }
}
