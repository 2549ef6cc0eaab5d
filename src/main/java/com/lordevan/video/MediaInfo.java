/*
 * Mutable container for probed media properties that toString prints as a sectioned text report;
 * getMediaInfo fills the duration, size, bit rate, rotation and hasVideo fields.
 */
package com.lordevan.video;

public final class MediaInfo {
	public boolean hasAudio = false;
	public boolean hasVideo = false;
	
	public String codec;
	public String profile;
	public int width;
	public int height;
	/**
	 * Microseconds; getMediaInfo multiplies the millisecond metadata value by 1000.
	 */
	public long durationUs;
	public int bitRate;
	public int rotation;

	public String audioCodec;
	public int sampleRate;
	public int channelCount;
	public int audioBitRate;
	
	/**
	 * Duration is always printed, while the video and audio sections appear only when hasVideo or
	 * hasAudio is true.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("General Info\n");
		sb.append("Duration : " + durationUs + "\n\n");

		if(hasVideo) {
			sb.append("Video Info\n");
			sb.append("Size : " + width + "x" + height + "\n");
			sb.append("Codec : " + codec + "\n");
			sb.append("Profile : " + profile + "\n");
			sb.append("Bit Rate : " + bitRate + "\n");
			sb.append("Rotation : " + rotation + "\n\n");
		}

		if(hasAudio) {
			sb.append("Audio Info\n");
			sb.append("Codec : " + audioCodec + "\n");
			sb.append("Sample Rate : " + sampleRate + "\n");
			sb.append("Channel Count : " + channelCount + "\n");
			sb.append("Bit Rate : " + audioBitRate + "\n");
		}

		return sb.toString();
	}
}
