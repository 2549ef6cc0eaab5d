package com.lordevan.video.decoder;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Callers open once and then call readBuffer in a loop. A -2 return means getInfo holds new values
 * that must be read before the next frame arrives. open returns 0 on success, and readBuffer
 * returns 0 when a frame is available; every failure code is negative.
 */
public interface Decoder {
    /**
     * Represents a frame from a particular media container format.
     * */
    public final static class SampleInfo {
        // number of bytes in the buffer from the start of a frame
        public int offset;
        // size of actual frame buffer in bytes
        public int size;
        // presentation timestamp of the media data sample in micro-seconds
        public long presentationTimeUs;
    }

    /**
     * The fields are filled as the stream is read. Duration is known after open (0 when the track
     * gives none), while frame size or audio format may only be known after readBuffer returns -2;
     * until then they stay 0.
     */
    public final static class MediaInfo {
        // for audio - number of channels for a perticular audio track
        public int channelCount;
        // for audio - samplerate of this audio track
        public int sampleRate;
        // for video - width of the frame
        public int width;
        // for video - height of the frame
        public int height;
        // total stream duration
        public long duration;

        @Override
        public final String toString() {
            // Prints one field per line, for example "width : 1920" followed by "height : 1080".
            return String.format("width : %d\nheight : %d\nduration : %d\nsampleRate : %d\nchannelCount : %d",
                                                                width, height, duration, sampleRate, channelCount);
        }
    }

    /**
     * Open a media file to decode.
     * @param file audio/video file path to decode.
     * @param trackType 1 to decode the video track, any other value to decode the audio track.
     * @param preferSoftware prefer software decoder.
     * @param surface if a video track is selected for decoding, this is the output surface of the decoded data.
     * @return 	0 if successful;
     * 			-3 if the file cannot be read, has no matching track or the codec cannot be set up;
     * 			-5 if the codec buffers cannot be obtained
     * */
    public int						open(final String file, final int trackType, final boolean preferSoftware, final Surface surface);

    /**
     * Decode the next frame of data if necessary, and describe it in sampleInfo.
     * @param sampleInfo receives the offset (number of bytes from the start of a frame), the frame size
     *                   and the presentation time
     * @param seekTimeUs time stamp of the requested frame in micro seconds. Negative value disables
     *                   seeking.
     * @param seekMode the operator criterion used with the time stamp, this parameter is ignored
     *                 if seekTimeUs is negative.
     * @return 0 if a frame is available, otherwise a negative value indicating
     * 			 	-4 if the decoder has not been opened
     * 				-1 if the end of the stream has been reached
     * 			 	-2 if the media info needs to be read again, i.e. the format of the output data
     * 			 has been changed
     * */
    public int						readBuffer(final SampleInfo sampleInfo, final long seekTimeUs, final int seekMode);

    /**
     * Returns the decoded sample data.
     * */
    public ByteBuffer				getOutputBuffer();

    /**
     * Release the current output buffer to the codec
     * */
    public void						releaseOutputBuffer();

    /**
     * Meta data about the current media file
     * */
    public MediaInfo				getInfo();

    /**
     * Simply close the decoder
     * */
    public void						close();
}
