/*
 * Plain mutable record for one source clip: its path, rotation, duration in microseconds and frame
 * size.
 */
package com.lordevan.video;

public final class Clip {
	public String path;
	public int rotation;
	public long durationUs;
	public int width;
	public int height;
}
