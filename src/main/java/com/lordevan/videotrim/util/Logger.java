/*
 * Writes error logs only when enabled is true and level is at most Log.WARN, with the tag wrapped
 * in square brackets.
 */
package com.lordevan.videotrim.util;

import android.util.Log;

/**
 * Simple logging utils
 */
public final class Logger {

    public static boolean enabled;
    /**
     * Starts at 0, which is below Log.WARN, so by default only enabled decides whether anything is
     * logged.
     */
    private static int level;

    /**
     * Log error string message
     */
    public static void logError(String tag, String msg) {
        if (enabled) {
            if (Log.WARN >= level) {
                Log.e("[" + tag + "]", msg);
            }
        }
    }
}
