/*
 * Resolves app folders on external storage: a base folder named after the app_name_eng string, and
 * a temp subfolder marked with .nomedia. getTempFolder builds on getBaseFolder and clearTempFolder
 * builds on getTempFolder, so each call re-checks the mount state and recreates missing folders
 * before use. Failures come back as null rather than as exceptions.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.os.Environment;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.reporting.TaskQueue;

import java.io.File;

public class AppStorage {

    private static final String TAG = "k";

    private static boolean initialized = false;
    private static String cachedPath = null;

    /**
     * Base area for any kind of app useful info
     *
     */
    public static String getBaseFolder(Context c) {
        // Only MEDIA_MOUNTED passes; a read-only mount is a different state and also returns null.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Logger.logError(TAG, "Failed to access external storage");
            return null;
        }

        String path = null;
        try {
            String name = c.getResources().getString(R.string.app_name_eng);
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
        } catch (Exception ex) {
            // When the resource lookup fails, path stays null and the check below returns null.
            TaskQueue.processAll();
        }

        if (path == null) {
            return null;
        }
        File f = new File(path);
        // The exists check comes first because mkdirs also returns false for a folder that is
        // already there, which would otherwise be read as a failure.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                Logger.logError(TAG, "Failed to create base folder");
                return null;
            }
        }
        return path;
    }

    /**
     * Local temporary files luxury folder
     */
    public static String getTempFolder(Context c) {
        String base = getBaseFolder(c);
        if (base == null) {
            return null;
        }

        String path = base + "/temp";
        File f = new File(path);
        if (!f.exists()) {
            // A single mkdir is enough because getBaseFolder has just made sure the parent exists.
            if (!f.mkdir()) {
                return null;
            }
        }
        // create nomedia to not scanned by others
        String noMedia = path + "/.nomedia";
        File nmf = new File(noMedia);
        if (!nmf.exists()) {
            try {
                // A failure to create the marker is only printed, and the temp path is still
                // returned.
                nmf.createNewFile();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        return path;
    }

    /**
     * Clear techincal temp folder
     */
    public static void clearTempFolder(Context c) {
        // Going through getTempFolder creates the folder if it is absent, so the exists check
        // below normally passes.
        String p = getTempFolder(c);
        if (p == null) {
            return;
        }
        File f = new File(p);
        if (!f.exists()) {
            return;
        }
        File files[] = f.listFiles();
        for (File cf : files) {
            // Only plain files are deleted; subfolders and their contents stay.
            if (cf.isFile()) {
                cf.delete();
            }
        }
    }
}
