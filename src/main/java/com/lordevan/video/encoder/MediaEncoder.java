package com.lordevan.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.lordevan.video.EncoderException;
import com.lordevan.video.media.muxer.Muxer;
import com.lordevan.video.media.muxer.MuxerFactory;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

/**
 * Encodes video through the input surface, or through buffers when there is no surface, and
 * encodes audio from byte arrays into one muxer. muxerStarted becomes true only once every enabled
 * track has been added; until then, draining waits in waitForFormat.
 */
public class MediaEncoder implements Encoder {
    private static final String TAG = "a";
    private int						width;
    private int						height;
    private int						frameRate;
    private Muxer		 			muxer;
    private String					outputPath;
    private int						videoTrackIndex = -1;
    private int						audioTrackIndex = -1;
    private MediaCodec				videoCodec;
    private int     				rotation;
    private MediaCodec				audioCodec;
    private Surface					inputSurface;
    private ByteBuffer[]			videoInputBuffers;
    private ByteBuffer[]			audioInputBuffers;
    private ByteBuffer[]			videoOutputBuffers;
    private ByteBuffer[]			audioOutputBuffers;
    private boolean					started = false;
    /**
     * Starts as true so that a video-only session is ready once the video track alone is added.
     * configureAudio sets it to false, and back to true when the audio codec cannot be set up.
     */
    private boolean					audioDone = true;
    private boolean					videoDone = false;
    private boolean					stopped = false;
    private Object					lock = new Object();
    private volatile boolean		muxerStarted = false;
    private int						sampleRate;
    private int						channelCount;
    private int						bitrate;
    private long					lastAudioPts;
    private long					lastVideoPts;
    private long					lastAudioOutputPts = -1;
    private volatile boolean		cancelled = false;
    // when set, draining the video output waits up to 10 ms for data
    private boolean					waitOutput = false;

    @Override
    public final boolean setOutputPath(String path) {
        // Create muxer
        this.outputPath = path;
        try {
            // Must run before start and stop, since both use the muxer.
            muxer = MuxerFactory.create();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public final boolean configureVideo(int width, int height, int frameRate, int bitrate, int iFrameInterval) throws InvalidParameterException, EncoderException {
        // A second call returns false and keeps the first codec.
        if (videoCodec != null) {
            return false;
        }
        // Create video codec.
        try {
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (Exception e) {
            throw(new EncoderException("video - " + e.getMessage()));
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Set video color format.
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        // The surface color format means frames come from the input surface rather than from input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        try {
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e) {
            // The codec is released and nulled on failure, so configureVideo can be tried again.
            videoCodec.release();
            videoCodec = null;
            throw(new InvalidParameterException(e.getMessage() + "\n" + String.format("Invalid parameter for video codec - width(%d), height(%d), bitrate(%d), framerate(%d), colorformat(%d)", width, height, bitrate, frameRate, colorFormat)));
        }
        // Get the input surface of video codec.
        inputSurface = videoCodec.createInputSurface();
        // Store the video frame size for muxer.
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        return true;
    }

    private boolean setupAudioCodec() throws InvalidParameterException, EncoderException {
        if (audioCodec != null) {
            return false;
        }
        // Create aac codec
        try {
            // Picks the AAC encoder by its exact name; if that fails, an EncoderException is
            // thrown.
            audioCodec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
        }
        catch(Exception e) {
            this.audioDone = true;
            throw(new EncoderException("audio - " + e.getMessage()));
        }

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, this.channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);

        try {
            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e) {
            audioCodec.release();
            audioCodec = null;
            this.audioDone = true;
            throw(new InvalidParameterException(e.getMessage() + "\n" + String.format("Invalid parameter for audio codec - samplerate(%d), channel(%d), bitrate(%d)", this.sampleRate, this.channelCount, this.bitrate)));
        }

        // Audio is now pending, so the muxer waits for the audio track as well.
        this.audioDone = false;
        return true;
    }

    @Override
    public final boolean configureAudio(int sampleRate, int bitrate, int channelCount) throws InvalidParameterException, EncoderException {
        if (audioCodec != null) {
            return false;
        }
        // store
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioDone = false;
        return setupAudioCodec();
    }

    @Override
    public final boolean start() throws IllegalStateException {
        if (videoCodec == null && audioCodec == null) {
            return false;
        }
        // Rotation is passed to the muxer here, so setRotation only takes effect when it is called
        // before start.
        muxer.prepare(outputPath, width, height, rotation);
        // Start enabled components.
        if (videoCodec != null) {
            videoCodec.start();
            videoInputBuffers  = videoCodec.getInputBuffers();
            videoOutputBuffers = videoCodec.getOutputBuffers();
        }
        if (audioCodec != null) {
            audioCodec.start();
            audioInputBuffers  = audioCodec.getInputBuffers();
            audioOutputBuffers = audioCodec.getOutputBuffers();
        }
        this.started = true;
        return true;
    }

    @Override
    public final boolean stop() {
        if (videoCodec == null && audioCodec == null) {
            // With no codecs configured, only the muxer is released and the method returns false.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        if (muxerStarted == false) {
            // Setting this releases any thread still looping in waitForFormat.
            muxerStarted = true;
        }
        // Stop enabled components and release encoders.
        started = false;
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoCodec != null) {
            videoCodec.stop();
            try {
                videoCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (audioCodec != null) {
            audioCodec.stop();
            try {
                audioCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioCodec = null;
        }
        videoInputBuffers  = null;
        audioInputBuffers  = null;
        videoOutputBuffers = null;
        audioOutputBuffers = null;

        // Stop and release muxer.
        if (muxer != null) {
            try {
                // The muxer is stopped before it is released; errors are printed and otherwise
                // ignored.
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        return true;
    }

    @Override
    public final boolean cancel() {
        cancelled = true;
        stop();
        return true;
    }

    @Override
    public final boolean signalVideoFrame(long pts) {
        // Make sure everything is prepared and started.
        if (started == false) {
            return false;
        }
        // Signal the video frame to the encoder - the input buffer.
        if (inputSurface == null) {
            // With no input surface, this passes size 0, so no input is queued and only the output
            // is drained.
            queueInput(null, 0, pts, false);
        }
        else {
            drainOutput(false);
        }
        // This timestamp becomes the timestamp of the end-of-stream input buffer.
        lastVideoPts = pts;
        return true;
    }

    @Override
    public final boolean encodeAudio(byte[] data, int size, long pts) {
        // Make sure everything is prepared and started.
        if (started == false) {
            return false;
        }
        // Check if the audio codec has been set up.
        if (audioCodec == null) {
            return false;
        }
        // Prevent pts from overlapping - might not be a good solution.
        if (pts < lastAudioPts) {
            pts = lastAudioPts;
        }
        // Encode the audio frame - feed into the input buffer.
        queueInput(data, size, pts, true);
        lastAudioPts = pts;
        return true;
    }

    private void queueInput(byte[] data, int size, long pts, boolean audio) {
        // Fill the input buffers.
        fillInputBuffers(data, size, pts, audio);
        // Drain the output buffers.
        drainOutput(audio);
    }
    private void drainOutput(boolean audio) {
        // Audio never waits for output. Video waits up to 10 ms, but only while waitOutput is set.
        int waitTimeout;
        if (audio == true) {
            waitTimeout = 0;
        }
        else {
            if (waitOutput == true) {
                waitTimeout = 10000;
            }
            else {
                waitTimeout = 0;
            }
        }
        if (audio == true) {
            // Once this stream's track is added but the muxer is not ready, this blocks until the
            // other track is added.
            if (audioTrackIndex != -1 && muxerStarted == false) {
                waitForFormat();
            }
        }
        else {
            if (videoTrackIndex != -1 && muxerStarted == false) {
                waitForFormat();
            }
        }
        if (cancelled == true) {
            return;
        }
        // Drain the encoded audio and video data.
        ByteBuffer[] outputBuffers;
        MediaCodec codec;
        int trackIndex = -1;
        if (audio == false) {
            outputBuffers = videoOutputBuffers;
            codec = videoCodec;
            trackIndex = videoTrackIndex;
        }
        else {
            outputBuffers = audioOutputBuffers;
            codec = audioCodec;
            trackIndex = audioTrackIndex;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A format change returns a negative index, so the loop below does not run; the data is
        // drained on the next call.
        int index = codec.dequeueOutputBuffer(info, waitTimeout);
        // Check if there is output format change.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Add a new track to the muxer.
            MediaFormat format = codec.getOutputFormat();
            if (audio == false) {
                // Set the frame-rate if the output format lacks it.
                if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // Takes the frame rate passed to configureVideo when the encoder's output
                    // format leaves it out.
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
                }
                // One step under the lock, so that the audio thread cannot miss this track.
                synchronized (lock) {
                    trackIndex = muxer.addTrack(format);
                    videoTrackIndex = trackIndex;
                    // Start the muxer once audio is not used or its track has been added.
                    if (audioDone == true || audioTrackIndex != -1) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            }
            else {
                // Set the format to match with that added to MediaMuxer.
                if (!format.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                }
                if (!format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
                }
                // One step under the lock, so that the video thread cannot miss this track.
                synchronized (lock) {
                    trackIndex = muxer.addTrack(format);
                    audioTrackIndex = trackIndex;
                    // Start the muxer if video is not used or its track has been added.
                    if (videoCodec == null || videoTrackIndex != -1) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            }
        }
        // Drain all the encoded data.
        while (index >= 0) {
            ByteBuffer buffer = outputBuffers[index];
            // Limits the buffer to its valid bytes, from offset up to offset plus size.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            // Codec-config buffers are never written as samples. They only add a track when the
            // format-change path has not already done so.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Check if need to create a track.
                if (audio == false) {
                    if (videoTrackIndex == -1) {
                        try {
                            addTrack(buffer, info, false);
                            trackIndex = videoTrackIndex;
                            if (muxerStarted == false) {
                                waitForFormat();
                                if (cancelled == true) {
                                    return;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    if (audioTrackIndex == -1) {
                        try {
                            addTrack(buffer, info, true);
                            trackIndex = audioTrackIndex;
                            if (muxerStarted == false) {
                                waitForFormat();
                                if (cancelled == true) {
                                    return;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                // Keep audio timestamps from going backwards.
                if (audio == true && info.presentationTimeUs < lastAudioOutputPts) {
                    info.presentationTimeUs = lastAudioOutputPts;
                }
                // Write the encoded data to muxer.
                try {
                    muxer.writeSampleData(trackIndex, buffer, info);
                    if(trackIndex == audioTrackIndex)
                    {
                        new StringBuilder("Audio Muxer PTS : ").append(info.presentationTimeUs);
                    }
                    else
                    {	new StringBuilder("Video Muxer PTS : ").append(info.presentationTimeUs);
                    }
                    new StringBuilder("Data to Muxer : ").append(audio ? "audio" : "video");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (audio == true) {
                    lastAudioOutputPts = info.presentationTimeUs;
                }
            }
            // Release the output buffer.
            try {
                // Released without rendering, since encoder output is only data.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            index = codec.dequeueOutputBuffer(info, waitTimeout);
        }
    }
    /**
     * Splits the data across as many input buffers as needed, and every chunk carries the same
     * pts. For example, 10000 bytes with 4096-byte buffers are queued as 4096, 4096 and 1808. With
     * size 0, nothing is queued.
     */
    private void fillInputBuffers(byte[] data, int size, long pts, boolean audio) {
        ByteBuffer[] inputBuffers;
        MediaCodec codec;
        if (audio == false) {
            inputBuffers = videoInputBuffers;
            codec = videoCodec;
        }
        else {
            inputBuffers = audioInputBuffers;
            codec = audioCodec;
        }
        long lastDrainTime = System.currentTimeMillis();
        int offset = 0;
        int remaining = size;
        int chunkSize;
        // Dequeue all input buffers till the requested audio data has been fed into a buffer.
        while (remaining > 0) {
            // Get available input buffer.
            int index = codec.dequeueInputBuffer(0);
            // When no input buffer is free, this spins; every 20 ms it drains output so the codec
            // can hand buffers back.
            if (index < 0) {
                if ( (System.currentTimeMillis() - lastDrainTime) > 20) {
                    drainOutput(audio);
                    lastDrainTime = System.currentTimeMillis();
                }
                continue;
            }
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            // Fill the input buffer with data.
            if (buffer.capacity() < remaining) {
                buffer.put(data, offset, buffer.capacity());
                offset += buffer.capacity();
                remaining -= buffer.capacity();
                chunkSize = buffer.capacity();
            }
            else {
                buffer.put(data, offset, remaining);
                chunkSize = remaining;
                remaining = 0;
            }
            codec.queueInputBuffer(index, 0, chunkSize, pts, 0);
        }
    }
    private void drainEndOfStream(boolean audio) {
        ByteBuffer[] outputBuffers;
        int trackIndex;
        long pts;
        MediaCodec codec;
        if (audio == false) {
            outputBuffers = videoOutputBuffers;
            codec = videoCodec;
            trackIndex = videoTrackIndex;
            pts = lastVideoPts;

        }
        else {
            outputBuffers = audioOutputBuffers;
            codec = audioCodec;
            trackIndex = audioTrackIndex;
            pts = lastAudioPts;
        }
        // Audio and buffer-fed video get an empty end-of-stream buffer stamped with the last pts.
        // Surface-fed video is ended through signalEndOfInputStream instead.
        if (audio == true || inputSurface == null) {
            int index = codec.dequeueInputBuffer(0);
            // While the codec holds every input buffer, draining its output hands one back.
            while (index < 0 && cancelled == false) {
                drainOutput(audio);
                index = codec.dequeueInputBuffer(10000);
            }
            try {
                codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (inputSurface != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A timeout of -1 blocks until output is available; the loop stops at the buffer flagged
        // end of stream.
        int index = codec.dequeueOutputBuffer(info, -1);
        while (index >= 0) {
            ByteBuffer buffer = outputBuffers[index];
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            // Keep audio timestamps from going backwards.
            if (audio == true && info.presentationTimeUs < lastAudioOutputPts) {
                info.presentationTimeUs = lastAudioOutputPts;
            }
            // Empty buffers and codec-config buffers are not written to the muxer.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                try {
                    muxer.writeSampleData(trackIndex, buffer, info);
                    if(trackIndex == audioTrackIndex)
                    {
                        new StringBuilder("Audio Muxer PTS2 : ").append(info.presentationTimeUs).append(", ").append(info.size);
                    }
                    else
                    {
                        new StringBuilder("Video Muxer PTS2 : ").append(info.presentationTimeUs).append(", ").append(info.size);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (audio == true) {
                lastAudioOutputPts = info.presentationTimeUs;
            }
            try {
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Check if it has reached the end of stream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                break;
            }
            index = codec.dequeueOutputBuffer(info, -1);
        }
    }

    /**
     * Polls every 1 ms until muxerStarted is set, and returns early once cancelled or interrupted.
     */
    private void waitForFormat() {
        while (true) {
            if (muxerStarted == false) {
                try {
                    Thread.sleep(1);
                    if (cancelled == true) {
                        return;
                    }
                } catch (Exception e) {
                    // Keep the interrupt for the caller, which is being stopped.
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            break;
        }
    }

    /**
     * Builds the track format from codec-config data rather than from the codec's output format.
     * Does nothing when the track already exists.
     */
    private void addTrack(ByteBuffer data, MediaCodec.BufferInfo info, boolean audio) throws Exception {
        if (audio == true && audioTrackIndex != -1) {
            return;
        }
        if (audio == false && videoTrackIndex != -1) {
            return;
        }
        MediaFormat format;
        if (audio == false) {
            // data must be csd-0 and csd-1.
            byte[] b = new byte[info.size];
            // Read the csd values from the ByteBuffer.
            data.get(b);
            // Count the 00000001 in the data. PPS is after SPS.
            int count = 0;
            // Counts the 4-byte start codes 00 00 00 01 in the config data.
            for (int i = info.size - 1; i >= 0; i--) {
                if (b[i] == 1 && b[i - 1] == 0 && b[i - 2] == 0 && b[i - 3] == 0) {
                    count++;
                }
            }
            ByteBuffer csd0 = null;
            ByteBuffer csd1 = null;
            int codesFound = 0;
            int csd1End = 0;
            // With two start codes, the data is split at the later one. For 30 bytes with codes at
            // offsets 0 and 20, csd-0 is bytes 0 to 19 and csd-1 is bytes 20 to 29. Requiring i
            // greater than 3 skips a code at offset 0.
            if (count == 2) {
                for (int i = info.size - 1; i >= 0; i--) {
                    if (i > 3) {
                        if (b[i] == 1 && b[i - 1] == 0 && b[i - 2] == 0 && b[i - 3] == 0) {
                            csd0 = ByteBuffer.allocate(i - 3);
                            csd1 = ByteBuffer.allocate(info.size - (i - 3));
                            csd0.put(b, 0, i - 3).position(0);
                            csd1.put(b, i - 3, info.size - (i - 3)).position(0);
                            break;
                        }
                    }
                }
            }
            else {
                // With three start codes, the first match from the end records the last code, and
                // the second match splits the data. For 40 bytes with codes at 0, 20 and 30, csd-0
                // is 20 bytes, csd-1 is 10 bytes, and bytes 30 onward are not used.
                if (count == 3) {
                    for (int i = info.size - 1; i >= 0; i--) {
                        if (i > 3) {
                            if (b[i] == 1 && b[i - 1] == 0 && b[i - 2] == 0 && b[i - 3] == 0) {
                                if (codesFound == 0) {
                                    csd1End = i - 3;
                                }
                                else {
                                    csd0 = ByteBuffer.allocate(i - 3);
                                    csd1 = ByteBuffer.allocate(csd1End - (i - 3));
                                    csd0.put(b, 0, i - 3).position(0);
                                    csd1.put(b, i - 3, csd1End - (i - 3)).position(0);
                                    break;
                                }
                                codesFound++;
                            }
                        }
                    }
                }
            }

            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // For any other count, the format carries no csd entries.
            if ((csd0 != null) && (csd1 != null)) {
                format.setByteBuffer("csd-0", csd0);
                format.setByteBuffer("csd-1", csd1);
            }
        }
        else {
            // create audio format
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, this.channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        }

        int trackIndex;
        // One step under the lock, so that neither thread misses the other's track.
        synchronized (lock) {
            if (audio == false) {
                // muxerStarted is set here only when every enabled track is present, which also
                // ends waitForFormat.
                trackIndex = muxer.addTrack(format);
                videoTrackIndex = trackIndex;
                // Ready once audio is not used or its track has been added.
                if (audioDone == true || audioTrackIndex != -1) {
                    muxer.start();
                    muxerStarted = true;
                    return;
                }
            }
            else {
                trackIndex = muxer.addTrack(format);
                audioTrackIndex = trackIndex;
                // Ready once video is not used or its track has been added.
                if(videoCodec == null || videoTrackIndex != -1) {
                    muxer.start();
                    muxerStarted = true;
                }
            }
        }
    }

    @Override
    public final boolean finishVideo() {
        // The shared lock means that whichever of finishVideo and finishAudio sees the other
        // stream done is the one that calls stop. Holding it cannot stall the other thread's
        // track step: drainEndOfStream neither adds a track nor calls waitForFormat, unless audio
        // must first drain output to free an input buffer before the muxer has started.
        synchronized (lock) {
            if (videoDone == true) {
                return true;
            }
            if (videoCodec == null) {
                return false;
            }
            // Feed an empty buffer with eof flag to the codec
            drainEndOfStream(false);
            videoDone = true;
            if (audioDone == true) {
                stop();
            }
        }
        return true;
    }

    @Override
    public final boolean finishAudio() {
        // Make sure everything has been started.
        if (started == false) {
            return false;
        }
        // Also returns true when audio was never configured, because audioDone starts as true.
        if (audioDone == true) {
            return true;
        }
        synchronized (lock) {
            // Check if audio codec has been created.
            if (audioCodec == null) {
                return false;
            }
            // Feed an empty buffer with eof flag to the codec
            drainEndOfStream(true);

            audioDone = true;
            if (videoDone == true || videoCodec == null) {
                stop();
            }
        }
        return true;
    }

    @Override
    public final void setRotation(int rotation) {
        // Only read by start.
        this.rotation = rotation;
    }

    @Override
    public final Surface getInputSurface() {
        return  this.inputSurface;
    }
}
