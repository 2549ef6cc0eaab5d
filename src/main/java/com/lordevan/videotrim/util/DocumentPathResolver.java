package com.lordevan.videotrim.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * File paths behind storage access framework documents (API 19+), and the removable card's root.
 */
@TargetApi(19)
public final class DocumentPathResolver {

    /**
     * Resolves a document from the primary external storage or the media provider to its file
     * path. Returns null for any other URI, or when the media row has no path.
     */
    public static String resolvePath(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return null;
        }
        // Document ids look like "primary:Music/a.mp3" or "audio:42".
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
            Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] {MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?", new String[] {split[1]}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The root of the first secondary external storage (a removable card), where this app may not
     * write from API 19 on; null when the device has none.
     */
    public static String getRemovableStoragePath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage; the app folders of the others lie under their roots.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int pos = path.indexOf("/Android/data/");
                return pos == -1 ? path : path.substring(0, pos);
            }
        }
        return null;
    }
}
