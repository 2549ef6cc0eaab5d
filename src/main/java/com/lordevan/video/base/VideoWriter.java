/*
 * Base for writers that collect source paths and output settings. Each add method appends to the
 * public path list first and then passes the new last index to a subclass hook, so a subclass's
 * own lists can stay aligned with videoPaths and audioPaths. addVideoClip records the clip's path
 * in videoPaths as well.
 */
package com.lordevan.video.base;

import android.graphics.Rect;

import com.lordevan.video.Clip;
import com.lordevan.video.Outro;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.VideoOutput;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class VideoWriter {

	private static final String TAG = "a";
	public int width = 640;
	public int height = 480;
	public int filterId = 0;
	public HashMap<String, String> options = null;
	public VideoOutput output;
	public boolean muted = false;
	public long audioFadeOutUs = 0;
	public Outro outro;
	public Rect cropRect;
	public ArrayList<String> videoPaths = new ArrayList<String>();
	public ArrayList<String> audioPaths = new ArrayList<String>();

	/**
	 * Left overridable, unlike the other add methods; the path is already in videoPaths before the
	 * hook runs, so a hook that throws leaves it there.
	 */
	public void addVideoPath(String path) throws InvalidVideoException {
		videoPaths.add(path);

		insertVideoPath(path, videoPaths.size() - 1);
	}

	protected abstract void insertVideoPath(String path, int index) throws InvalidVideoException;

	protected abstract void insertVideoClip(Clip clip, int index) throws InvalidVideoException;

	public final void addVideoClip(Clip clip) throws InvalidVideoException {
		videoPaths.add(clip.path);

		insertVideoClip(clip, videoPaths.size() - 1);
	}

	public final void addAudioPath(String path) throws InvalidVideoException {
		audioPaths.add(path);

		insertAudioPath(path, audioPaths.size() - 1);
	}

	protected abstract void insertAudioPath(String path, int index) throws InvalidVideoException;

	public final boolean hasAudio() {
		// True as soon as any audio path has been added, regardless of whether it was valid.
		return audioPaths.size() != 0;
	}

	public void setSize(int width, int height) {
		// Clearing the low bit rounds odd sizes down to even, so 641 becomes 640 and 479 becomes
		// 478.
		this.width = width & (~1);
		this.height = height & (~1);
	}

	public void setOutputOptions(int filterId, HashMap<String, String> options) {
		this.filterId = filterId;
		this.options = options;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}


}
