package com.lordevan.video.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded tracks into an MPEG-4 file through MediaMuxer. The rotation given to prepare is
 * stored as the file's orientation hint.
 */
public class Muxer {
    private MediaMuxer muxer;

    public void prepare(String path, int width, int height, int rotation) throws IllegalStateException {
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + path + ": " + e.getMessage());
        }
        muxer.setOrientationHint(rotation);
    }

    public int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    public void start() {
        muxer.start();
    }

    public void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, data, info);
    }

    public void stop() {
        muxer.stop();
    }

    public void release() {
        muxer.release();
    }
}
