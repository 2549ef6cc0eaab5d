/*
 * Reads video rows from MediaStore and turns them into per-day groups of VideoInfo records for a
 * gallery. Rows are ordered by modification time, newest first, so videos of one day arrive next
 * to each other and can be grouped in one pass. loadVideoDateList streams these groups to an
 * OnVideoListListener in batches until finish() is called. getVideoDateList and getVideoList
 * instead return per-day counts and one day's videos directly. Both paths fill size, dimensions,
 * rotation and duration through MediaMetadataRetriever and resolve thumbnails through
 * getThumbnails, falling back to makeThumbnail.
 */
package com.lordevan.videotrim.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.lordevan.videotrim.util.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class VideoListLoader {
    private static final String TAG = "VideoListLoader";
    /**
     * Set by finish() and checked by the row loop and before each listener call; once true, no
     * further batches are delivered.
     */
    private boolean finish = false;

    public void finish() {
        finish = true;
    }

    /**
     * Counts only rows whose DATE_ADDED is set, the same filter used by loadVideoDateList, so the
     * count matches the number of rows that loader walks; a null cursor gives 0.
     */
    public long getVideoCount(Context context) {
        long count = 0;
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATE_ADDED + " IS NOT NULL",
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (null != cursor) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Walks the cursor once, opening a new VideoDateInfo whenever the formatted day changes, and
     * hands accumulated groups to the listener in batches; each batch is a fresh list copy, so
     * clearing dateInfoList afterwards does not affect what the listener holds.
     */
    public void loadVideoDateList(Context context, OnVideoListListener listListener) {
        List<VideoDateInfo> dateInfoList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_MODIFIED},
                MediaStore.Video.Media.DATE_ADDED + " IS NOT NULL",
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        if (null != cursor) {
            String lastDate = null;
            VideoDateInfo dateInfo = null;
            if (cursor.moveToFirst()) {
                do {
                    String date;
                    try {
                        // DATE_MODIFIED is stored in seconds, while Calendar expects milliseconds.
                        long dateModified = cursor.getLong(3)*1000;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(dateModified);
                        // Builds a zero-padded yyyy-MM-dd key in the device time zone; Calendar
                        // months start at 0, so month index 2 becomes "03" and day 7 becomes "07".
                        date = calendar.get(Calendar.YEAR) + "-";
                        date += (calendar.get(Calendar.MONTH) + 1 >= 10) ? (calendar.get(Calendar.MONTH) + 1) : ("0" + (calendar.get(Calendar.MONTH) + 1));
                        date += "-";
                        date += (calendar.get(Calendar.DATE) >= 10) ? calendar.get(Calendar.DATE) : ("0" + calendar.get(Calendar.DATE));

                        if (lastDate != null) {
                            if (!lastDate.equals(date)) {
                                // Checked only when a day ends, so a day's group is never split
                                // across batches. The batch is flushed when more than three days
                                // are waiting or the day just closed has more than five videos;
                                // for example days with 2 and then 6 videos are delivered together
                                // when a third day starts.
                                if ((dateInfoList.size() > 3 || dateInfo.videoList.size() > 5)&& !finish) {
                                    listListener.onVideoLoaded(new ArrayList<VideoDateInfo>(dateInfoList));
                                    dateInfoList.clear();
                                }

                                // Cleared whether or not a flush happened, so the next row always
                                // starts a new group even when the old one stays queued.
                                dateInfo = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A row whose date cannot be read is skipped without touching lastDate or
                        // the current group; continue in a do-while still runs the loop condition,
                        // so the cursor advances.
                        continue;
                    }

                    // Once the date is known, lastDate moves on even if reading the video fails.
                    try {
                        if (dateInfo == null) {
                            dateInfo = new VideoDateInfo();
                            dateInfo.date = date;
                            dateInfoList.add(dateInfo);
                        }

                        dateInfo.count++;
                        // count is incremented before makeVideoInfo runs, so if that call throws,
                        // count is one higher than videoList.size().
                        dateInfo.videoList.add(makeVideoInfo(context, cursor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    lastDate = date;
                } while (!finish && cursor.moveToNext());

                // Delivers the remainder that did not reach the batch threshold, unless loading
                // was stopped.
                if (!dateInfoList.isEmpty() && !finish) {
                    listListener.onVideoLoaded(new ArrayList<VideoDateInfo>(dateInfoList));
                }
            }

            cursor.close();
        }
    }


    /**
     * Fills one VideoInfo from the current cursor row, which must carry _ID, DATA and SIZE at
     * columns 0, 1 and 2 as in loadVideoDateList's projection.
     */
    private VideoInfo makeVideoInfo(Context context, Cursor cursor) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.filepath = cursor.getString(1);
        videoInfo.size = cursor.getLong(2);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // If the file cannot be opened, width, height, orientation and duration keep their default
        // of 0.
        boolean opened = true;
        try {
            retriever.setDataSource(videoInfo.filepath);
        } catch (Exception e) {
            opened = false;
        }

        if (opened) {
            try {
                // Width, height and rotation share one try block, so a parse failure on width
                // leaves the later fields at 0 as well.
                videoInfo.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoInfo.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // The rotation key exists only from API 17, so older devices keep orientation at
                // 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    videoInfo.orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The retriever reports duration in milliseconds; multiplying by 1000 gives
                // microseconds, e.g. 2500 ms becomes 2,500,000.
                videoInfo.durationUS = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The thumbnail may be missing from MediaStore or on disk, so make one if needed.
        long videoID = cursor.getLong(0);
        String[] thumbnails = getThumbnails(context, new long[]{videoID});

        // A MediaStore path is used only when the file behind it still exists; otherwise a JPEG is
        // generated, and if that fails too the thumbnail stays null.
        if (thumbnails[0] == null) {
            videoInfo.thumbnail = makeThumbnail(context, videoInfo.filepath, videoID);
        } else {
            videoInfo.thumbnail = thumbnails[0];
            File thumbnailFile = new File(videoInfo.thumbnail);

            if (!thumbnailFile.exists()) {
                videoInfo.thumbnail = makeThumbnail(context, videoInfo.filepath, videoID);
            }
        }

        return videoInfo;
    }

    /**
     * Returns one entry per local calendar day with only date and count set; videoList stays
     * empty, and getVideoList loads a day's videos on demand.
     */
    public static List<VideoDateInfo> getVideoDateList(Context context) {
        ArrayList<VideoDateInfo> videoDateList = new ArrayList<>();

        // The selection closes the parenthesis the provider wraps around the WHERE clause and
        // reopens it around a GROUP BY on the computed day, so each row is a day and its video
        // count; SQLite's date() with 'localtime' yields yyyy-MM-dd strings.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {"date(" + MediaStore.Video.Media.DATE_MODIFIED + ", " + "'unixepoch', 'localtime') as created", "count(*) as cc"},
                MediaStore.Video.Media.DATE_ADDED + " IS NOT NULL" + ") GROUP BY (" + "created"
                , null, "created desc");

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    VideoDateInfo dateInfo = new VideoDateInfo();
                    dateInfo.date = cursor.getString(0);
                    dateInfo.count = cursor.getInt(1);
                    videoDateList.add(dateInfo);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return videoDateList;
    }

    /**
     * Loads every video whose local modification day equals date, a yyyy-MM-dd string as produced
     * by getVideoDateList; a null cursor or no match gives an empty list.
     */
    @SuppressLint("InlinedApi")
    public static List<VideoInfo> getVideoList(Context context, String date) throws IOException {
        ArrayList<VideoInfo> videoList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE,
                        "date(" + MediaStore.Video.Media.DATE_MODIFIED + ", " + "'unixepoch', 'localtime') as created"},
                "created = ?",
                new String[]{String.valueOf(date)}, MediaStore.Video.Media.DATE_MODIFIED + " desc");

        // One retriever is reused for every row and released once after the loop.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                // Sized to the cursor row count and filled in the same order as videoList, so
                // index i in both refers to the same video when thumbnails are assigned.
                long[] videoIdArray = new long[cursor.getCount()];
                int cursorIndex = 0;
                do {
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.filepath = cursor.getString(1);
                    videoInfo.size = cursor.getLong(2);

                    boolean opened = true;
                    try {
                        retriever.setDataSource(videoInfo.filepath);
                    } catch (Exception e) {
                        opened = false;
                    }

                    if (opened) {
                        try {
                            videoInfo.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            videoInfo.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                videoInfo.orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            videoInfo.durationUS = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    videoIdArray[cursorIndex] = cursor.getLong(0);
                    cursorIndex++;
                    videoList.add(videoInfo);
                } while (cursor.moveToNext());

                // Thumbnails are looked up in a single batched query after all rows are read,
                // rather than once per video.
                String[] thumbnails = getThumbnails(context, videoIdArray);

                int index = 0;
                for (VideoInfo videoInfo : videoList) {
                    if (thumbnails[index] == null) {
                        videoInfo.thumbnail = makeThumbnail(context, videoInfo.filepath, videoIdArray[index]);
                    } else {
                        videoInfo.thumbnail = thumbnails[index];
                        File thumbnailFile = new File(videoInfo.thumbnail);

                        if (!thumbnailFile.exists()) {
                            videoInfo.thumbnail = makeThumbnail(context, videoInfo.filepath, videoIdArray[index]);
                        }
                    }
                    index++;
                }
            }
        }

        // release() is declared to throw IOException, which this method passes on to its caller.
        retriever.release();
        if (null != cursor) {
            cursor.close();
        }

        return videoList;
    }

    /**
     * Caches the thumbnail in the app's temp folder under the video ID as file name, so an
     * existing file is returned without regenerating it; any failure returns null.
     */
    private static String makeThumbnail(Context context, String path, long videoID) {
        Bitmap bitmap;
        String thumbnailPath = AppStorage.getTempFolder(context) + "/" + videoID;

        File thumbnailFile = new File(thumbnailPath);
        if (thumbnailFile.exists()) return thumbnailPath;

        FileOutputStream fout = null;
        try {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoID, MediaStore.Video.Thumbnails.MINI_KIND, null);
            fout = new FileOutputStream(thumbnailFile);
            // JPEG at quality 80; a null bitmap makes this call throw, which the catch below turns
            // into a null result.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            fout.close();
            return thumbnailPath;
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed and the unfinished file removed, so it is not reused as cached.
            try {
                if (fout != null) fout.close();
            } catch (IOException ignored) {
            }
            thumbnailFile.delete();
            return null;
        }
    }

    /**
     * Returns an array parallel to videoIDs holding each video's MINI_KIND thumbnail path from
     * MediaStore, or null where none is recorded.
     */
    private static String[] getThumbnails(Context context, long[] videoIDs) {
        String[] thumbnailPathArray = new String[videoIDs.length];
        HashMap<Long, Integer> videoIdMap = new HashMap<>();

        for (int i = 0; i < videoIDs.length; i++) {
            thumbnailPathArray[i] = null;
            // Maps each ID back to its position; with a duplicate ID only its last position is
            // kept, so earlier copies stay null.
            videoIdMap.put(videoIDs[i], i);
        }

        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < videoIDs.length; i++) {
            idList.append(videoIDs[i]);
            if (i + 1 < videoIDs.length) {
                idList.append(",");
            }
        }

        // The IDs are joined into the IN list as plain numbers, e.g. {12, 40} gives "IN (12,40)".
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + " IN " + "(" + idList + ")" + " AND "
                + MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND,
                null, null);

        if (cursor.moveToFirst()) {
            do {
                // If MediaStore holds several mini thumbnails for one video, the last row returned
                // wins.
                thumbnailPathArray[videoIdMap.get(cursor.getLong(0))] = cursor.getString(1);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return thumbnailPathArray;
    }

    /**
     * One calendar day of videos: date is the yyyy-MM-dd key and count is the number of videos
     * counted for that day, which may exceed videoList.size() when entries failed to load or when
     * only counts were queried.
     */
    public static class VideoDateInfo {
        public String date;
        public int count;
        public List<VideoInfo> videoList = new ArrayList<>();
    }

    /**
     * Metadata for one video that can be passed between components as a Parcelable; durationUS is
     * in microseconds and size is the byte size from MediaStore.
     */
    public static class VideoInfo implements Parcelable {
        public String filepath;
        public int width;
        public int height;
        public long durationUS;
        public long size;
        public String thumbnail;
        public int orientation;

        public VideoInfo() {
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them, since a Parcel
         * carries no field names.
         */
        private VideoInfo(Parcel source) {
            filepath = source.readString();
            width = source.readInt();
            height = source.readInt();
            durationUS = source.readLong();
            size = source.readLong();
            thumbnail = source.readString();
            orientation = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filepath);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeLong(durationUS);
            dest.writeLong(size);
            dest.writeString(thumbnail);
            dest.writeInt(orientation);
        }

        public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
            @Override
            public VideoInfo createFromParcel(Parcel source) {
                return new VideoInfo(source);
            }

            @Override
            public VideoInfo[] newArray(int size) {
                return new VideoInfo[size];
            }
        };
    }

    /**
     * Called on the loading thread with each batch of completed day groups.
     */
    public interface OnVideoListListener {
        public void onVideoLoaded(List<VideoDateInfo> dateInfoList);
    }
}
