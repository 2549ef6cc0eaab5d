package com.lordevan.video.base;

import android.graphics.Rect;

import com.lordevan.video.Clip;
import com.lordevan.video.Cursor2;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.VideoOutput;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class VideoWriter {

	private static final String TAG = "a";
	public int width = 640;
	public int height = 480;
	public int rotation = 0;
	public HashMap<String, String> options = null;
	public VideoOutput output;
	public boolean mirrored = false;
	public long startOffsetUs = 0;
	public Cursor2 source;
	public Rect cropRect;
	public ArrayList<String> videoPaths = new ArrayList<String>();
	public ArrayList<String> audioPaths = new ArrayList<String>();

	/**
	 * The index passed is the new last position in videoPaths, so subclass clip lists must grow in
	 * step with it.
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

	/**
	 * Depends only on audioPaths, so it is true once a path is added, even if insertAudioPath then
	 * throws.
	 */
	public final boolean hasAudio() {
		return audioPaths.size() != 0;
	}

	public void setSize(int width, int height) {
		// Clearing the low bit rounds down to even: 641x481 becomes 640x480.
		this.width = width & (~1);
		this.height = height & (~1);
	}

	public void setOutputOptions(int rotation, HashMap<String, String> options) {
		this.rotation = rotation;
		this.options = options;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}


}
