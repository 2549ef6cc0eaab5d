/*
 * Contract for an output stage that is configured with a framebuffer, texture, filter type and
 * options, then sized, reset and finished.
 */
package com.lordevan.video;

import java.util.HashMap;

public interface VideoOutput {
	public void configure(int framebuffer, int texture, int filterType, HashMap<String, String> options);
	public VideoOutput reset();
	public void finish();
	public void setSize(int width, int height);
}
