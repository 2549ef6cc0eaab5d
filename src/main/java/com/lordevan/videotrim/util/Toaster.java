/*
 * Shows toasts without a context from the caller, using the static appContext instead.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts with inner context
 */
public final class Toaster {

    /**
     * Must be assigned before any show method is called, because every method here reads it.
     */
    public static Context appContext;

    /**
     * resId is a string resource id, resolved through appContext.
     */
    public static void showLongToast(int resId) {
        Toast.makeText(appContext, resId, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(int resId) {
        Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMessage(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }
}
