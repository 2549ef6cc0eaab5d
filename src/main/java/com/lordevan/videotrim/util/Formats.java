/*
 * Turns raw video numbers into display strings and coarse bucket labels, and looks up a file path
 * for a content Uri. Durations are in microseconds and sizes in bytes. The bucket methods use
 * integer division, so values are truncated before they are compared with the thresholds.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class Formats {

    /**
     * Format duration
     *
     * @param durationUs duration in micro seconds
     * @return time formatted string as minutes:seconds
     */
    public static String formatDuration(long durationUs) {
        long minutes = durationUs / (60 * 1000000);
        // Keeps the microseconds left over after whole minutes: 125,000,000 gives 2 minutes and
        // 5,000,000, which is shown as "2:05".
        long seconds = durationUs % (60 * 1000000);
        return minutes + ":" + String.format("%02d", seconds / (1000000));
    }

    /**
     * Format size to megabytes
     */
    public static String formatSize(long size) {
        // Float division keeps one decimal place: 1,572,864 bytes gives 1.5MB. String.format uses
        // the default locale, so the decimal separator may be a comma.
        return String.format("%.1fMB", (float) size / 1024.0f / 1024.0f);
    }

    /**
     * Format resolution
     */
    public static String formatResolution(int w, int h) {
        return String.format("%dx%d", w, h);
    }

    /**
     * Get real path from uri
     */
    public static String getRealPathFromUri(Context c, Uri u) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // A null cursor or a missing DATA column throws into the catch, which returns null.
            cursor = c.getContentResolver().query(u, proj, null, null, null);
            int colIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The result of moveToFirst is not checked; on an empty result getString throws, and
            // that also ends in null.
            cursor.moveToFirst();
            return cursor.getString(colIdx);
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs on both the return path and the failure path, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Format size range as readable tag
     *
     */
    public static String sizeRange(long size) {
        // Truncates to whole megabytes first: 4.9MB becomes 4 and lands in "1-5MB".
        size = size / 1024 / 1024;
        if (size < 1) {
            return "0-1MB";
        }
        if (size < 5) {
            return "1-5MB";
        }
        if (size < 10) {
            return "5-10MB";
        }
        if (size < 20) {
            return "10-20MB";
        }
        if (size < 50) {
            return "20-50MB";
        }
        if (size < 100) {
            return "50-100MB";
        }
        if (size < 500) {
            return "100-500MB";
        }
        return "500MB+";
    }

    /**
     * Format duration range as readable tag
     *
     */
    public static String durationRange(long duration) {
        // Turns microseconds into whole seconds: 299,999,999 becomes 299 and lands in "60-300",
        // while 300,000,000 lands in "300-600".
        duration = duration / 1000000;
        if (duration < 10) {
            return "0-10";
        }
        if (duration < 30) {
            return "10-30";
        }
        if (duration < 60) {
            return "30-60";
        }
        if (duration < 60 * 5) {
            return "60-300";
        }
        if (duration < 60 * 10) {
            return "300-600";
        }
        if (duration < 60 * 20) {
            return "600-1200";
        }
        if (duration < 60 * 30) {
            return "1200-1800";
        }
        if (duration < 60 * 60) {
            return "1800-3600";
        }
        return "3600+";
    }

}
