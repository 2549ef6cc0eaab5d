package com.lordevan.video.encoder;

import android.view.Surface;

import com.lordevan.video.EncoderException;

import java.security.InvalidParameterException;

/**
 * Encodes video drawn into an input surface and audio handed over as 16-bit PCM into one output
 * file. Configure, then start; finish each track, or cancel.
 */
public interface Encoder {
    boolean setOutputPath(String path);

    boolean configureVideo(int width, int height, int frameRate, int bitrate, int iFrameInterval) throws InvalidParameterException, EncoderException;

    boolean configureAudio(int sampleRate, int bitrate, int channelCount) throws InvalidParameterException, EncoderException;

    boolean start() throws IllegalStateException;

    boolean stop();

    boolean cancel();

    boolean signalVideoFrame(long pts);

    boolean encodeAudio(byte[] data, int size, long pts);

    boolean finishVideo();

    boolean finishAudio();

    void setRotation(int rotation);

    Surface getInputSurface();
}
