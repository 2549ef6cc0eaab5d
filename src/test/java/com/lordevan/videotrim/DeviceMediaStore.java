/*
 * In-memory content provider that tests register under the MediaStore authority: add appends video
 * rows, query hands them out newest-modified first in whatever column order the caller's
 * projection asks for, and delete drops rows by file path. Because query asserts the selection and
 * sort order it receives, a change to the list's query makes the test fail at the provider itself.
 * It also records the thread of any query asking for more than one column, so a test can check
 * where the list's row load ran.
 */
package com.lordevan.videotrim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Stands in for the device's MediaStore (authority "media") in tests: video rows held in memory,
 * answering the queries the video list makes; it holds no thumbnails.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Order matches the array built in add: index 0 is _ID, 1 the path, 2 the size, 3 date_added
     * and 4 date_modified. query finds each projected column's position here, so a projection
     * naming a column not listed gives indexOf -1 and fails with an index exception.
     */
    static final List<String> COLUMNS = Arrays.asList(Video.Media._ID, Video.Media.DATA, Video.Media.SIZE,
            Video.Media.DATE_ADDED, Video.Media.DATE_MODIFIED);
    final List<Object[]> rows = new ArrayList<>();
    /** The thread that last read whole rows (the list load). */
    volatile Thread rowReader;

    void add(String path, long size, long modifiedSec) {
        // The id is the list size plus one at insert time, so the third add gets 3L; the one
        // modifiedSec value fills both date_added and date_modified.
        rows.add(new Object[] {rows.size() + 1L, path, size, modifiedSec, modifiedSec});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Queries on any other URI get an empty cursor with the requested columns, so the caller
        // sees no rows rather than an error.
        if (!uri.equals(Video.Media.EXTERNAL_CONTENT_URI)) return cursor;
        // Every row here has date_added; the list always asks newest first.
        assertEquals(Video.Media.DATE_ADDED + " IS NOT NULL", selection);
        assertEquals(Video.Media.DATE_MODIFIED + " desc", sortOrder);
        // Only whole-row reads record their thread, so a one-column query made from another thread
        // does not overwrite the loader's thread.
        if (projection.length > 1) rowReader = Thread.currentThread();
        List<Object[]> sorted = new ArrayList<>(rows);
        // Sorts a copy by date_modified descending, leaving rows in add order for delete and for
        // tests that read rows directly; List.sort is stable, so equal stamps keep add order.
        sorted.sort((a, b) -> Long.compare((Long) b[4], (Long) a[4]));
        for (Object[] row : sorted) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row[COLUMNS.indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        assertEquals(Video.Media.EXTERNAL_CONTENT_URI, uri);
        assertEquals("_data=?", selection);
        int before = rows.size();
        // selectionArgs[0] is the file path; every row with that path is removed, and the count
        // removed is returned, 0 if none matched.
        rows.removeIf(row -> row[1].equals(selectionArgs[0]));
        return before - rows.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
