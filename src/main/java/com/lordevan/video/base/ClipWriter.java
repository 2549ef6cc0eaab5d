/*
 * Base writer that turns each added path into a Clip through the subclass's createClip and stores
 * video and audio clips in separate lists, at the index that VideoWriter passes for that path. It
 * also holds display targets, a handler, a playback rate and a listener for error, position and
 * finish events, and leaves seeking and pausing to subclasses.
 */
package com.lordevan.video.base;

import android.os.Handler;

import com.lordevan.video.Clip;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.texture.GLDisplay;

import java.util.ArrayList;
import java.util.List;

public abstract class ClipWriter extends VideoWriter {

	protected static final String TAG = "c";

	protected ArrayList<Clip> videoClips = new ArrayList<Clip>();
	protected ArrayList<Clip> audioClips = new ArrayList<Clip>();

	public GLDisplay display;
	public List<GLDisplay> subDisplays;
	public Handler handler;
	public float playbackRate = 1.0f;
	public ClipListener listener;

	public ClipWriter() {
		// new Handler() binds to the looper of the constructing thread, so a ClipWriter has to be
		// built on a thread that has one.
		handler = new Handler();
		subDisplays = new ArrayList<GLDisplay>();
	}

	/**
	 * hasVideo is passed as true here and as false for audio paths, so createClip knows which kind
	 * of source it is building.
	 */
	@Override
	protected void insertVideoPath(String path, int index) throws InvalidVideoException {
		Clip clip = createClip(path, true);
		videoClips.add(index, clip);
	}

	@Override
	protected void insertVideoClip(Clip clip, int index) throws InvalidVideoException {
		videoClips.add(index, clip);
	}

	@Override
	protected void insertAudioPath(String path, int index) throws InvalidVideoException {
		Clip clip = createClip(path, false);
		audioClips.add(index, clip);
	}

	public abstract Clip createClip(String path, boolean hasVideo);

	public abstract void seekTo(long t);

	public abstract void pause();

	/**
	 * Both getters return copies, so callers can't change the writer's lists through them.
	 */
	public final ArrayList<Clip> getVideoClips() {
		return new ArrayList<Clip>(videoClips);
	}

	public final ArrayList<Clip> getAudioClips() {
		return new ArrayList<Clip>(audioClips);
	}

	public interface ClipListener {
		void onError(int error);
		void onPositionChanged(long position);
		void onFinished(ClipWriter writer);
	}

}
