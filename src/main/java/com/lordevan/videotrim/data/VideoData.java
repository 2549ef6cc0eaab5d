/*
 * Plain holder for one video's file path, pixel width and height, duration, size and add date.
 */
package com.lordevan.videotrim.data;

public class VideoData {
    public String path;

    public int width;
    public int height;

    public long duration;
    public long size;
    public long addDate;
}
