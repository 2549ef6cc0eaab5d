/*
 * Decodes one audio or video track from a resource URI, an asset URI or a plain path, using
 * MediaExtractor to read samples and MediaCodec with its indexed input and output buffer arrays.
 * open selects the first track whose mime type matches the requested kind, then creates,
 * configures and starts a codec for it. readBuffer then loops: it feeds at most one sample and
 * polls for one output result each pass, until a frame (0), a format change (-2) or end of stream
 * (-1) comes out. The index of the frame handed out is kept in outputIndex, which getOutputBuffer,
 * releaseOutputBuffer and the next readBuffer all use. close releases everything, and open may be
 * called again afterwards.
 */
package com.lordevan.video.decoder;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import com.lordevan.video.AppContext;
import com.lordevan.video.gfx.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoder implements Decoder {
    private static final String TAG = "a";
    private MediaExtractor			extractor;
    private MediaCodec				codec;
    private ByteBuffer[]			inputBuffers;
    private ByteBuffer[]			outputBuffers;
    private int						trackType;
    private boolean					preferSoftware = false;
    private MediaCodec.BufferInfo 	bufferInfo;
    /**
     * Set by the first output format change; frames dequeued before it are not handed out.
     */
    private boolean					formatReady = false;
    private boolean					endOfStream = false;
    /**
     * Set once the extractor has run out and an end-of-stream input buffer has been queued; no
     * input is fed after that.
     */
    private boolean					inputEos = false;
    /**
     * Index of the output buffer held for the caller, or a negative value when none is held.
     * Negative INFO_ codes from dequeueOutputBuffer are also stored here, so every use checks for
     * >= 0.
     */
    private int						outputIndex = -1;
    /**
     * Stays true until the first sample has been queued after open. A seek flushes the codec only
     * after some input has gone in.
     */
    private boolean					firstInput = true;
    private Surface 				surface;
    private MediaInfo 				info;

    public MediaDecoder() {
        // One MediaInfo object serves every open and is returned as-is by getInfo, so callers see
        // later updates. open rewrites only duration; width, height and the audio fields keep
        // their old values until the next format change.
        info = new MediaInfo();
    }

    @Override
    public final int open(String file, int type, boolean software, Surface surface) {
        trackType = type;
        preferSoftware = software;
        // A decoder opened again starts its new stream afresh.
        endOfStream = inputEos = formatReady = false;
        firstInput = true;
        outputIndex = -1;
        // Initiate the extractor.
        extractor = new MediaExtractor();
        try {
            // Schemes are matched with contains, not startsWith. Resource URIs go through the app
            // context, asset URIs go through AssetManager with the prefix stripped, and anything
            // else is treated as a file path.
            if (file.contains("android.resource://")) {
                // Source uri is a resource
                Uri uri = Uri.parse(file);
                extractor.setDataSource(AppContext.getContext(), uri, null);
            }
            else if (file.contains("file:///android_asset/")) {
                //Source uri is an asset file
                AssetManager assetManager = AppContext.getContext().getAssets();
                AssetFileDescriptor afd;
                try {
                    afd = assetManager.openFd(file.replace("file:///android_asset/",""));
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                    return -3;
                }
                extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                // Source is a normal path
                extractor.setDataSource(file);
            }
        } catch (Exception e) {
            // Any failure while setting the source releases the new extractor and reports -3.
            close();
            e.printStackTrace();
            return -3;
        }
        // Get the media track info.
        boolean hasTrack = false;
        String prefix;
        // check track mime type that starts with either video/ or audio/ (track type 1 is video)
        prefix = (trackType == 1 ? "video/" : "audio/");
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Every track's format has its rotation zeroed, but only the selected track's format
            // reaches configure.
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                format.setInteger(MediaFormat.KEY_ROTATION, 0);
            }
            if (mime.startsWith(prefix) && !mime.contains("unknown")) {
                hasTrack = true;
                // select the track
                extractor.selectTrack(i);
                // create decoder
                try {
                    if (mime.equals("video/avc")) {
                        // With preferSoftware, an AVC track scans all listed codecs for that exact
                        // name and falls back to the default decoder for the type when none
                        // matches. Other mime types ignore preferSoftware.
                        if (preferSoftware) {
                            boolean found = false;
                            String sw = null;
                            int codecCount = MediaCodecList.getCodecCount();
                            for (int j = 0; j < codecCount; j++) {
                                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(j);
                                if (codecInfo.getName().equals("OMX.SEC.avc.sw.dec")) {
                                    sw = codecInfo.getName();
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                codec = MediaCodec.createByCodecName(sw);
                            }
                            else {
                                codec = MediaCodec.createDecoderByType(mime);
                            }
                        }
                        else {
                            codec = MediaCodec.createDecoderByType(mime);
                        }
                    }
                    else {
                        codec = MediaCodec.createDecoderByType(mime);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    close();
                    return -3;
                }
                // For video, a non-null surface makes the codec render there, and readBuffer then
                // reports size 0 for each frame. For audio, the value is still passed to
                // configure.
                this.surface = surface;
                try {
                    format.setInteger("wma-encode-opt", 0);
                    codec.configure(format, this.surface, null, 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    close();
                    return -3;
                }
                // KEY_DURATION is given in microseconds; a track without one gives 0.
                this.info.duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                break;
            }
        }
        // No track of the requested kind means close and -3.
        if (hasTrack == false) {
            close();
            return -3;
        }
        codec.start();
        try {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
        catch (Exception e) {
            return -5;
        }
        bufferInfo = new MediaCodec.BufferInfo();
        return 0;
    }

    @Override
    public final int readBuffer(SampleInfo sampleInfo, long timeUs, int seekMode) {
        if (extractor == null) {
            Logger.logError(TAG, "Decoder is not initialized.");
            return -4;
        }
        if (endOfStream) {
            return -1;
        }

        // Ensures the flush happens at most once per call, although the loop may pass many times
        // before an input buffer for the seek is dequeued.
        boolean flushed = false;
        while (true) {
            // Release the previous buffer.
            if (outputIndex >= 0) {
                // The frame handed out by the previous call goes back unrendered. A video frame
                // that was never passed to releaseOutputBuffer is therefore dropped from the
                // surface.
                codec.releaseOutputBuffer(outputIndex, false);
            }
            if (inputEos == false) {
                // Flush the codec before seeking once input has been queued.
                if (timeUs >= 0 && firstInput == false && flushed == false) {
                    codec.flush();
                    flushed = true;
                }
                // Try to get an input buffer.
                int index;
                index = codec.dequeueInputBuffer(1000);
                if (index >= 0) {
                    ByteBuffer buffer = inputBuffers[index];
                    if (timeUs >= 0) {
                        // The seek happens only once an input buffer is in hand, and timeUs = -1
                        // makes it happen once. For example, 5000000 with
                        // MediaExtractor.SEEK_TO_PREVIOUS_SYNC moves the extractor to the sync
                        // sample at or before 5 s.
                        extractor.seekTo(timeUs, seekMode);
                        timeUs = -1;
                    }
                    // Read the sample data into the input buffer.
                    buffer.clear();
                    int samplesize = extractor.readSampleData(buffer, 0);
                    // A negative size marks the end of the track. An empty buffer flagged
                    // end-of-stream is queued so the codec drains its remaining frames.
                    if (samplesize < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                    }
                    else {
                        // The sample time is read before advance, because advance moves the
                        // extractor to the next sample.
                        codec.queueInputBuffer(index, 0, samplesize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    firstInput = false;
                }
            }
            // Consume output from the codec.
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
            // Once end of stream is reached it sticks: every later call returns -1. A last frame that
            // carries the flag is still handed out; an empty end-of-stream buffer goes back at once.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                endOfStream = true;
                if (bufferInfo.size == 0) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = -1;
                    return -1;
                }
            }
            switch (outputIndex) {
                // The buffer array is refreshed and the loop goes on without returning.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    new StringBuilder("New format ").append(codec.getOutputFormat());
                    MediaFormat format = codec.getOutputFormat();
                    // Get the video size from the output format
                    if (trackType == 1) {
                        try {
                            // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give a
                            // width of 1920. If a crop key is missing, getInteger throws and the
                            // plain width and height are used instead.
                            this.info.width  = format.getInteger("crop-right")  - format.getInteger("crop-left") + 1;
                            this.info.height = format.getInteger("crop-bottom") - format.getInteger("crop-top")  + 1;
                        }
                        catch (Exception e) {
                            this.info.width = format.getInteger(MediaFormat.KEY_WIDTH);
                            this.info.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        }
                    }
                    else {
                        this.info.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        this.info.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    // Returning -2 lets the caller read getInfo before any frame arrives.
                    this.formatReady = true;
                    return -2;
                // With no output within 1 ms, the loop passes again and feeds more input.
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (this.formatReady) {
                        // Set buffer/data
                        if (trackType == 1) {
                            sampleInfo.offset = 0;
                            // Video frames always start at offset 0. Without a surface, the size
                            // is bufferInfo.size when the buffer's limit is below its capacity,
                            // and otherwise the whole capacity. Audio uses the codec's own offset
                            // and size.
                            if (bufferInfo.size != 0 && this.surface == null) {
                                if (outputBuffers[outputIndex].limit() < outputBuffers[outputIndex].capacity()) {
                                    sampleInfo.size = bufferInfo.size;
                                }
                                else {
                                    sampleInfo.size = outputBuffers[outputIndex].capacity();
                                }
                            }
                            else {
                                sampleInfo.size = 0;
                            }
                        }
                        else {
                            sampleInfo.offset = bufferInfo.offset;
                            sampleInfo.size = bufferInfo.size;
                        }
                        sampleInfo.presentationTimeUs = bufferInfo.presentationTimeUs;
                        return 0;
                    }
                    else {
                        // The frame is not returned; the next pass releases it at the top of the
                        // loop.
                        Logger.logDebug(TAG, "Media format is not set");
                    }
                    break;
            }
            // Reached when the end-of-stream flag came with data that was not handed out, such as
            // a frame dequeued before the format was known.
            if (endOfStream == true) {
                return -1;
            }
        }
    }

    @Override
    public final ByteBuffer getOutputBuffer() {
        if (outputBuffers == null) {
            return null;
        }
        // Only a held, in-range index yields a buffer. Position is reset to 0 so reading starts at
        // the frame, which matches the offset of 0 given for video.
        if (outputIndex >= 0 && outputIndex < outputBuffers.length) {
            if (outputBuffers[outputIndex] != null) {
                outputBuffers[outputIndex].position(0);
            }
            return outputBuffers[outputIndex];
        }
        return null;
    }

    @Override
    public final void releaseOutputBuffer() {
        if (outputIndex >= 0) {
            try {
                // Passing true renders the frame when the codec was configured with a surface. The
                // index is cleared even if the call throws, so readBuffer does not release it a
                // second time.
                codec.releaseOutputBuffer(outputIndex, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputIndex = -1;
        }
    }

    @Override
    public final MediaInfo getInfo() {
        return this.info;
    }

    @Override
    public final void close() {
        // Release the extractor.
        if (extractor != null) {
            // Can be called more than once, because released fields are nulled. Stream state such
            // as endOfStream is not reset here; open resets it.
            extractor.release();
            extractor = null;
        }
        // Release the decoder.
        if (codec != null) {
            // The codec is stopped before release. The extractor and codec are each nulled, so
            // close may run again safely.
            codec.stop();
            codec.release();
            codec = null;
        }
        // With the arrays nulled, getOutputBuffer returns null after close until open succeeds
        // again.
        inputBuffers  = null;
        outputBuffers = null;
    }
}
