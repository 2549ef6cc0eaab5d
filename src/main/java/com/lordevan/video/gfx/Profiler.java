package com.lordevan.video.gfx;

public final class Profiler
{
  /**
   * Shared by every caller, so each logElapsed call measures from the previous call anywhere in
   * the process.
   */
  public static Stamp timer = new Stamp();
  
  public static final class Stamp
  {
    long lastTime;
    
    public Stamp()
    {
      this.lastTime = 0L;
    }
  }
  
  // Measures the time since the previous call; the resulting message is built but not output.
  public static void logElapsed(String label)
  {
    String message = "Footprint - " + String.valueOf(label);
    long now = System.currentTimeMillis();
    long elapsed;
    // A lastTime of 0 means no earlier call, so the first measurement reports 0.
    if (timer.lastTime != 0L) {
      elapsed = now - timer.lastTime;
    } else {
      elapsed = 0L;
    }
    timer.lastTime = now;
    new StringBuilder().append(message).append(" : ").append(elapsed);
  }
}
