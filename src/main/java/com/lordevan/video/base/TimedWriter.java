package com.lordevan.video.base;

import com.lordevan.video.Clip;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.gfx.Logger;

public abstract class TimedWriter extends VideoWriter {

    private static final String TAG = "b";
    protected String filePath;
    public int frameRate = 30;
    public int bitRate = 2000000;
    protected int iFrameInterval = 1;

    protected int audioBitRate = 128000;
    protected int sampleRate = 0;
    public int audioChannels = 1;

    public String outputPath;
    private boolean stopped = false;

    /**
     * Both stay -1 until setTrimRange accepts a range.
     */
    public long startTimeUs = -1;
    public long endTimeUs = -1;

    public float playbackSpeed = 1.0f;

    public WriterListener listener;
    public TimedWriter(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The insert hooks do nothing here; paths are only kept in videoPaths and audioPaths.
     */
    @Override
    protected final void insertVideoPath(String path, int index) {

    }

    @Override
    protected final void insertVideoClip(Clip clip, int index) throws InvalidVideoException {

    }

    @Override
    protected final void insertAudioPath(String path, int index) {

    }

    @Override
	public final void addVideoPath(String path) throws InvalidVideoException {
        // Once stopped, new video paths are dropped silently.
        if (stopped) return;
        super.addVideoPath(path);
	}

    /**
     * sets the timeUS you want to start or finish encoding to trim your video
     * @param startTimeUS start trimming at timeUS
     * @param endTimeUS end trimming at timeUS; if it is not greater than startTimeUS,
     *                  an error is logged and the range is left unchanged
     */
    public void setTrimRange(long startTimeUS, long endTimeUS) {
        if (startTimeUS < endTimeUS) {
            this.startTimeUs = startTimeUS;
            this.endTimeUs = endTimeUS;
        } else {
            Logger.logError(TAG, "endTimeUS must be greater then startTimeUS");
        }
    }

    /**
     * Interface definition for callbacks to be invoked
     */
    public interface WriterListener {

        void onFinished();

        void onProgress(int progress);

        void onError(int errorCode, String errorMessage);
    }

}
