/*
 * Asks the system media scanner to index one file so that other apps can see it, then logs the
 * scanned path in the completion callback.
 */
package com.lordevan.videotrim.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * util for scanning single video file in android ecosystem.
 *
 */
public class MediaScanner {

    private static final String TAG = "g";

    public static void scanMediaFile(Context context, String filePath) {
        // scanFile returns before the scan finishes; a null MIME type array lets the scanner infer
        // the type from the file extension.
        MediaScannerConnection.scanFile(context, new String[]{filePath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public final void onScanCompleted(String path, Uri uri) {
                        // Called when the scan ends; uri is null if the scan failed, but the path
                        // is logged either way.
                        Log.i(TAG, "Media File scanned - " + path);
                    }
                });

    }

}
