/*
 * Keeps process-wide static state: the application context that MediaUtils reads when opening
 * asset or resource paths, a handler on the main looper, and a switch that turns on debug logging.
 */
package com.lordevan.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordevan.video.gfx.Logger;

public class AppContext {

	private static final String TAG = "a";
	private static Context context;
	private static boolean initialized = false;
	private static Handler mainHandler;

	/**
	 * Stores the application context and creates a handler on the main thread.
	 */
	public static void init(Context argContext) {
        context = argContext.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
		initialized = true;
	}

    /**
     * Returns null until init has run; MediaUtils checks for that before it opens any asset or
     * resource path.
     */
    public static Context getContext() {
        return context;
    }

	public static void enableLogging() {
		Logger.debugEnabled = true;
	}
}
