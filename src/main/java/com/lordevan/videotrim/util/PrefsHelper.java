/*
 * Reads and writes three keys in the app's default SharedPreferences: recommend_count, video_info
 * and video_progress.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shared preferences accessors
 */
public final class PrefsHelper {

    /**
     * Get recommend count
     */
    public static int getRecommendCount(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Returns 0 when the key has never been written.
        return prefs.getInt("recommend_count", 0);
    }

    /**
     * Clear video info
     */
    public static void clearVideoInfo(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the key, so later reads get their default value.
        editor.putString("video_info", null);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }

    /**
     * Save video progress
     */
    public static void saveVideoProgress(Context c, int progress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("video_progress", progress);
        editor.commit();
    }
}
