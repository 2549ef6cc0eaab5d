/*
 * Sends debug and error messages to the Android log under a bracketed tag.
 */
package com.lordevan.video.gfx;

import android.util.Log;

public final class Logger
{
  public static boolean debugEnabled;
  /**
   * Nothing here assigns it, so at 0 every level check passes.
   */
  private static int level;
  
  public static void logDebug(String tag, String message)
  {
    if ((debugEnabled) && (level <= 5)) {
      Log.e("[" + tag + "]", message);
    }
  }
  
  public static void logError(String tag, String message)
  {
    if (level <= 5) {
      Log.e("[" + tag + "]", message);
    }
  }
}
