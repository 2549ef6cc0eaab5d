/*
 * Exports one or more clips into a single output file, with a video track drawn through OpenGL and
 * an audio track converted to the configured channel count and sample rate. start() configures and
 * starts the encoder, then launches the video thread. The video thread launches the audio thread
 * when it first gets a format result or a drawable frame. Each thread walks its clip list and
 * shifts timestamps by a running playOffset so clips play back to back, then posts its completion
 * to the main looper. finishIfComplete stops the encoder once both tracks are done, while cancel()
 * stops both threads, tears down the encoder and deletes an unfinished output file.
 */
package com.lordevan.video;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lordevan.video.engine.audio.AudioResampler;
import com.lordevan.video.engine.audio.AudioUtils;
import com.lordevan.video.base.TimedWriter;
import com.lordevan.video.decoder.Decoder;
import com.lordevan.video.decoder.MediaDecoder;
import com.lordevan.video.encoder.Encoder;
import com.lordevan.video.encoder.MediaEncoder;
import com.lordevan.video.texture.EglCore;
import com.lordevan.video.texture.FrameRenderer;
import com.lordevan.video.gfx.BufferPool;
import com.lordevan.video.gfx.Logger;
import com.lordevan.video.gfx.Profiler;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The clip lists, trim bounds, size, rates, channel count, listener, crop rectangle and outro used
 * below are inherited members and are not declared in this class.
 */
public class VideoExporter extends TimedWriter {
    private static final String TAG = "j";

    private long startTime;
    /**
     * Set only inside runnables posted to the main looper, so the two flags and finishIfComplete
     * are only touched on the main thread.
     */
    private boolean videoDone = false;
    private boolean audioDone = false;
    /**
     * Guards start() so the encoder and video thread are created once per exporter.
     */
    private boolean started = false;
    /**
     * Checked by every posted completion and progress runnable, so no further callback runs after
     * cancel().
     */
    private boolean cancelled = false;
    /**
     * Set once the listener has been told the export finished; cancel() keeps the output file only
     * when this is true.
     */
    private boolean finished = false;
    /**
     * Either 0 or 90, set only by setSize; start() uses it to swap the encode dimensions and adds
     * orientationOffset for the rotation tag.
     */
    private int outputRotation = 0;
    private int audioSampleRate;
    /**
     * Added to outputRotation before the modulo in start(), e.g. 90 plus 270 tags 0 and 90 plus 90
     * tags 180.
     */
    public int orientationOffset = 0;
    /**
     * Passed to every video decoder open; audio decoders are always opened with false.
     */
    public boolean useSoftwareDecoder = false;

    /**
     * Created in start() and set to null by finishIfComplete after it is stopped, so later
     * cancel() calls skip encoder teardown.
     */
    private Encoder muxer;
    private VideoEncoder videoThread;
    private AudioEncoder audioThread;

    public VideoExporter(String outPath) {
        super(outPath);
    }

    @Override
    public final void setTrimRange(long startMs, long endMs) {
        // The check uses the clip count at call time, so with two or more clips the call only logs
        // and leaves any earlier trim bounds in place.
        if (videoPaths.size() > 1) {
            Logger.logError(TAG, "Trim is supported for one clip.");

            return;
        }

        super.setTrimRange(startMs, endMs);
    }

    @Override
    public final void setSize(int w, int h) {
        super.setSize(w, h);

        // A portrait size sets outputRotation to 90. start() then swaps the encoder dimensions and tags
        // the rotation, e.g. 720x1280 is encoded as 1280x720.
        if (this.width < this.height) {
            outputRotation = 90;
        }
    }

    public final void start() throws InvalidParameterException, EncoderException {
        // Runs only once and only with at least one clip. A null filePath returns without setting
        // started, so a later call tries again.
        if (videoPaths.size() > 0 && !started) {
            startTime = System.currentTimeMillis();

            if (filePath == null) {
                return;
            }

            Environment.getExternalStorageDirectory().getAbsolutePath();

            muxer = new MediaEncoder();
            muxer.setOutputPath(filePath);
            // When sampleRate is 0, the output sample rate defaults to 22050 Hz.
            audioSampleRate = sampleRate != 0 ? sampleRate : 22050;

            int encodeWidth, encodeHeight;
            if (outputRotation == 90 || outputRotation == 270) {
                encodeWidth = height;
                encodeHeight = width;
            } else {
                encodeWidth = width;
                encodeHeight = height;
            }

            muxer.configureVideo(encodeWidth, encodeHeight, frameRate, bitRate, iFrameInterval);
            // For example, a portrait size with orientationOffset 0 tags 90, and the same size
            // with an offset of 270 wraps to 0.
            muxer.setRotation((outputRotation + orientationOffset) % 360);
            muxer.configureAudio(audioSampleRate, audioBitRate, audioChannels);
            muxer.start();

            // The duration passed here is in microseconds; the thread divides it by playback speed
            // and adds any outro length.
            videoThread = new VideoEncoder(videoPaths, computeTotalDuration());
            videoThread.start();

            // Set only after the encoder and thread have started, so an exception from
            // configuration leaves it false.
            started = true;
        }
    }

    /**
     * Flags both threads first so their loops stop at their next check, then stops the encoder,
     * pauses 500 ms and cancels it. This also runs from reportError on the main thread, so any
     * thread error tears down the whole export.
     */
    public final void cancel() {
        if (videoThread != null) {
            videoThread.cancel();
        }

        if (audioThread != null) {
            audioThread.cancel();
        }

        cancelled = true;

        if (muxer != null) {
            muxer.stop();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            muxer.cancel();
        }

        // The partial output is removed unless finishIfComplete has already marked the export
        // finished.
        if (filePath != null && !finished) {
            File outFile = new File(filePath);

            try {
                if (outFile.exists()) {
                    outFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called from each track's completion post. The first post to arrive finds one flag still
     * false and does nothing; the second stops and cancels the encoder, waits 100 ms and notifies
     * the listener.
     */
    private void finishIfComplete() {
        if (videoDone && audioDone) {
            muxer.stop();
            muxer.cancel();
            muxer = null;

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if (listener != null) {
                listener.onFinished();
            }

            // Set after the listener callback, so a cancel() issued from inside onFinished still
            // sees an unfinished export.
            finished = true;
        }
    }

    /**
     * Returns microseconds. With both trim bounds set it returns their span, e.g. 2,000,000 to
     * 7,000,000 gives 5,000,000. Otherwise it sums each clip's metadata duration, which Android
     * reports in milliseconds, so a 4,500 ms clip adds 4,500,000. Speed is not applied here.
     */
    @SneakyThrows
    private long computeTotalDuration() {
        if (startTimeUs != -1L && endTimeUs != -1L) {
            return endTimeUs - startTimeUs;
        } else {
            long totalDuration = 0L;

            for (String path : videoPaths) {
                MediaMetadataRetriever meta = new MediaMetadataRetriever();
                try {
                    meta.setDataSource(path);
                    // Missing or non-numeric metadata makes parseLong throw, and @SneakyThrows
                    // passes that on unchecked, after the retriever is released.
                    totalDuration += Long.parseLong(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                } finally {
                    meta.release();
                }
            }

            return totalDuration;
        }
    }

    /**
     * Shared state and teardown for the two encoding threads. Each thread opens clips in order,
     * remembers the first sample time of a clip in clipOffsetPts and the largest sample time in
     * clipPlayTime, and places samples at playOffset plus their time within the clip.
     */
    abstract class EncodeThread extends Thread {
        protected ArrayList<String> clipPaths;
        protected Decoder reader;
        protected Decoder.SampleInfo sample;
        /**
         * Starts at -1 so the first advance opens index 0.
         */
        protected int clipIndex = -1;
        /**
         * Output time in microseconds at which the current clip starts; grows by each finished
         * clip's play time plus a 10,000 gap.
         */
        protected long playOffset = 0L;
        protected long clipDuration;
        /**
         * Largest scaled sample time seen in the current clip, added to playOffset when the thread
         * moves on.
         */
        protected long clipPlayTime = 0L;
        protected long totalDuration;
        /**
         * Last timestamp written; later samples are clamped up to it so output times do not go
         * backwards.
         */
        protected long lastPts = -1L;
        protected long encodeStartTime;
        protected boolean clipStarted = false;
        /**
         * Volatile because cancel() writes it from another thread while the run loop reads it.
         */
        protected volatile boolean stopped = false;
        protected boolean timeLimitReached = false;
        protected boolean completed = false;
        protected boolean formatReady = false;
        protected int progressPercent = 0;

        protected long trimStart = -1L;
        protected long trimEnd = -1L;
        /**
         * First sample time of the current clip, or -1 until one has been taken; subtracting it
         * makes each clip begin at playOffset.
         */
        protected long clipOffsetPts = -1L;
        /**
         * Never cleared after being set, so the trim seek happens at most once per thread.
         */
        protected boolean seeked = false;
        protected volatile boolean cancelled = false;

        /**
         * Every listener callback and done flag change is posted through this handler to the main
         * looper.
         */
        protected Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Per-thread pool of scratch arrays, used by the audio channel and sample rate conversion.
         */
        protected BufferPool bufferPool = new BufferPool();

        public EncodeThread(List<String> paths, long totalDuration) {
            this.clipPaths = new ArrayList<>(paths);
            // For example, 10,000,000 microseconds of clips at speed 2.0 gives 5,000,000 before
            // the outro duration is added.
            this.totalDuration = (long) (totalDuration / playbackSpeed);

            if (outro != null) {
                this.totalDuration += outro.getDuration();
            }
        }

        /**
         * Setting both flags makes the run loop exit at its next check and makes onFinish return
         * early, so a cancelled thread never reports completion.
         */
        public final void cancel() {
            this.cancelled = true;
            this.stopped = true;
        }

        protected abstract void onFinish();

        /**
         * Runs on the main looper, where it cancels the whole export, including the output file,
         * before the listener sees the error code.
         */
        protected final void reportError(final int error, final String msg) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    VideoExporter.this.cancel();
                    if (listener != null) {
                        listener.onError(error, msg);
                    }
                }
            });
        }

        /**
         * Close failures are printed rather than thrown, and the field is nulled so later
         * iterations take the no-reader path with result -1.
         */
        protected final void releaseReader() {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                reader = null;
            }

        }
    }

    /**
     * Decodes each clip onto the renderer's surface and draws frames into the encoder's input
     * surface through EGL, cropping each clip to the output aspect ratio.
     */
    final class VideoEncoder extends EncodeThread {
        private int cropX;
        private int cropY;
        private int cropWidth;
        private int cropHeight;
        private int videoWidth;
        private int videoHeight;
        private int clipRotation;
        private boolean audioStarted = false;
        private FrameRenderer renderer;
        private EglCore eglCore;

        public VideoEncoder(List<String> paths, long totalDuration) {
            super(paths, totalDuration);
        }

        @Override
        public final void run() {
            // With no clips, the video track is marked done at once and no audio thread is started
            // from here.
            if (this.clipPaths.size() == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!VideoExporter.this.cancelled) {
                            videoDone = true;
                            finishIfComplete();
                        }

                    }
                });
                return;
            }

            // The encoder was configured and started in start() before this thread began, and its
            // input surface becomes the EGL window surface. The context is made current before the
            // renderer is built, so the renderer and later swaps run with this thread's context
            // current.
            eglCore = new EglCore(VideoExporter.this.muxer.getInputSurface());

            if (!EGL14.eglMakeCurrent(eglCore.eglDisplay, eglCore.eglSurface, eglCore.eglSurface, eglCore.eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }

            // The renderer uses the unswapped output size together with outputRotation, while the
            // encoder got the swapped size.
            renderer = new FrameRenderer(width, height, outputRotation, false);
            renderer.setFilter(VideoExporter.this.output);
            renderer.setMetadata(filterId, options);

            encodeStartTime = System.currentTimeMillis();
            trimStart = startTimeUs;
            trimEnd = endTimeUs;

            // Both bounds are needed. With only one set, both are reset to -1 and the clip plays
            // untrimmed. With both set, the duration becomes the scaled span, e.g. a 6,000,000
            // span at speed 1.5 gives 4,000,000.
            if (trimEnd != -1L && trimStart != -1L) {
                totalDuration = (long) ((trimEnd - trimStart) / playbackSpeed);
            } else {
                trimStart = -1L;
                trimEnd = -1L;
            }

            // Any result other than 1 reports error 1001 and stops the loop, but the EGL and
            // renderer cleanup below still runs.
            int ret = nextVideoClip();
            if (ret != 1) {
                this.reportError(1001, "");
                this.stopped = true;
            }

            clipLoop:
            while (true) {
                // 0 while the clip is being read, 1 once it has ended.
                int encodeState = 0;

                while (!this.stopped) {
                    if (encodeState == 0) {
                        int result;
                        if (this.reader != null) {
                            try {
                                Profiler.logElapsed("Before Read Video");

                                if (!this.seeked && this.trimStart > 0L) {
                                    // The first read after seeking to the trim start is discarded.
                                    this.reader.readBuffer(this.sample, this.trimStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    result = this.reader.readBuffer(this.sample, this.trimStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    this.seeked = true;
                                } else {
                                    // -1 asks for no seek, so reading continues in order.
                                    result = this.reader.readBuffer(this.sample, -1L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                }

                                Profiler.logElapsed("After Read Video");
                            } catch (Exception e) {
                                // A read exception is reported and then handled as the end of the
                                // clip.
                                this.reportError(1001, e.getMessage());
                                result = -1;
                            }

                            // A result of -1 ends this clip; encodeState 1 keeps the inner loop from
                            // reading again until clipLoop restarts.
                            if (result == -1) {
                                encodeState = 1;
                            } else if (result == -2) {
                                // The first format result computes the crop from the decoder's
                                // reported size and starts audio if it has not started yet.
                                this.computeCropRect();
                                this.formatReady = true;
                                if (!this.audioStarted) {
                                    this.startAudioThread();
                                }
                            } else {
                                // Frames before the trim start are decoded but never drawn. The
                                // continue goes back to the read, which gives the buffer back.
                                if (this.trimStart != -1L && this.sample.presentationTimeUs < this.trimStart) {
                                    continue;
                                }

                                // While a trim is pending, the first frame at or after the trim
                                // start becomes the clip's zero point. Otherwise the clip's first
                                // frame does. For example, a first kept frame at 3,033,000 gives
                                // an offset of 3,033,000 at speed 1 and 1,516,500 at speed 2.
                                if (this.trimStart != -1L) {
                                    this.clipOffsetPts = (long) (this.sample.presentationTimeUs / playbackSpeed);
                                } else if (this.clipOffsetPts == -1L) {
                                    this.clipOffsetPts = (long) (this.sample.presentationTimeUs / playbackSpeed);
                                }

                                // Clearing the trim start here means later frames skip the trim
                                // check and the offset is no longer overwritten.
                                this.trimStart = -1L;
                                // The returned buffer is not used, since this reader was opened
                                // with the renderer's surface as its output.
                                this.reader.getOutputBuffer();

                                // Output time in microseconds, e.g. playOffset 5,010,000 plus a
                                // frame at 1,000,000 with offset 0 at speed 1 gives 6,010,000.
                                long currentTime = this.playOffset + (long) (this.sample.presentationTimeUs / playbackSpeed) - this.clipOffsetPts;

                                // A frame past the scaled total is not drawn; the flag makes the
                                // checks below end the track.
                                if (currentTime > this.totalDuration) {
                                    this.timeLimitReached = true;
                                } else if (this.clipPlayTime == 0L || this.sample.presentationTimeUs > 0L) {
                                    this.postProgress(currentTime);
                                    if (!this.formatReady) {
                                        this.computeCropRect();
                                        this.formatReady = true;
                                    }

                                    if (!this.audioStarted) {
                                        this.startAudioThread();
                                    }

                                    if (this.clipPlayTime < (long) (this.sample.presentationTimeUs / playbackSpeed)) {
                                        this.clipPlayTime = (long) (this.sample.presentationTimeUs / playbackSpeed);
                                    }

                                    // Clamping keeps the timestamps handed to EGL and the encoder
                                    // from going backwards across clips.
                                    if (this.lastPts != -1L && this.lastPts > currentTime) {
                                        currentTime = this.lastPts;
                                    }

                                    // The buffer is released before drawFrame, whose waitForFrame
                                    // call then waits on the renderer.
                                    this.reader.releaseOutputBuffer();
                                    this.drawFrame(currentTime, false);
                                    this.lastPts = currentTime;
                                }
                            }
                        } else {
                            result = -1;
                        }

                        // Reading continues until the clip ends with -1 or the time limit is
                        // reached; only then does the code below choose the next clip or finish.
                        if (!this.clipStarted && !this.timeLimitReached && (this.stopped || result != -1)) {
                            continue;
                        }

                        // More clips remain, so the clip's play time is added to playOffset and
                        // the next clip is opened. A result of 1 restarts clipLoop with
                        // encodeState 0, a 4 means the open failed and the following clip is
                        // tried, and a 2 means the list is exhausted, which ends the track without
                        // the outro.
                        if (this.clipIndex < this.clipPaths.size() - 1 && !this.timeLimitReached) {
                            this.playOffset += this.clipPlayTime;

                            int nextResult;
                            do {
                                nextResult = this.nextVideoClip();
                                if (nextResult == 1) {
                                    continue clipLoop;
                                }
                            } while (nextResult != 2);

                            this.timeLimitReached = true;
                            this.completed = true;
                            this.stopped = true;
                            continue clipLoop;
                        }

                        // Last clip or time limit reached: overlay frames from the outro are appended
                        // after the clips, then the track is marked complete.
                        this.playOffset += this.clipPlayTime;
                        this.drawOverlayFrames();
                        this.completed = true;
                        this.stopped = true;
                    }
                }

                // Cleanup runs on every exit from the loop. onFinish is only called when the track
                // completed, so a cancel or error skips the encoder's finishVideo call.
                this.releaseReader();

                // The surface and context are destroyed, then unbound from this thread, then the
                // display is terminated. The fields are reset afterwards so nothing refers to the
                // destroyed objects.
                if (eglCore != null) {
                    EglCore released = eglCore;
                    if (released.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                        EGL14.eglDestroySurface(released.eglDisplay, released.eglSurface);
                        EGL14.eglDestroyContext(released.eglDisplay, released.eglContext);
                        EGLDisplay display = released.eglDisplay;
                        EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                        if (!EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT)) {
                            throw new RuntimeException("eglMakeCurrent failed");
                        }
                        EGL14.eglTerminate(released.eglDisplay);
                    }
                    released.surface.release();
                    released.eglDisplay = EGL14.EGL_NO_DISPLAY;
                    released.eglContext = EGL14.EGL_NO_CONTEXT;
                    released.eglSurface = EGL14.EGL_NO_SURFACE;
                    released.surface = null;
                }

                if (renderer != null) {
                    renderer.release();
                }

                if (this.completed) {
                    this.onFinish();
                }
                return;
            }
        }

        /**
         * Without separate audio paths, the audio thread re-reads the video clips and follows
         * their trim. With audio paths, it plays them as background audio, which ignores trim and
         * loops until the time limit. Both cases are sized by computeTotalDuration, which always
         * measures the video clips or the trim span.
         */
        private boolean startAudioThread() {
            if (audioPaths.size() == 0) {
                audioThread = new AudioEncoder(videoPaths, computeTotalDuration());
            } else {
                audioThread = new AudioEncoder(audioPaths, computeTotalDuration());
                audioThread.backgroundAudio = true;
            }

            audioThread.start();
            this.audioStarted = true;
            return true;
        }

        @Override
        protected final void onFinish() {
            if (this.cancelled) {
                return;
            }

            boolean success = VideoExporter.this.muxer.finishVideo();

            if (this.cancelled) {
                return;
            }

            if (!success) {
                reportError(1100, null);
                return;
            }

            mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!VideoExporter.this.cancelled) {
                        videoDone = true;
                        finishIfComplete();
                    }

                }
            }, 100L);
        }

        /**
         * presentationTime is in microseconds; multiplying by 1000 gives the nanoseconds EGL
         * presentation time uses. Outro frames skip waitForFrame because no decoder frame is
         * pending. Any failure is printed and that frame is dropped without stopping the loop.
         */
        private void drawFrame(long presentationTime, boolean isOverlay) {
            try {
                if (!isOverlay) {
                    try {
                        Profiler.logElapsed("Wait new image1");
                        renderer.waitForFrame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                renderer.renderFrame();

                Profiler.logElapsed("Draw Image");

                eglCore.setPresentationTime(1000L * presentationTime);
                eglCore.swapBuffers();

                VideoExporter.this.muxer.signalVideoFrame(presentationTime);
                Profiler.logElapsed("Write Video");
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        /**
         * The outro is drawn against the wall clock. drawTime is real elapsed microseconds, with a
         * 10 ms sleep between frames, so the frame count depends on how fast frames render. The
         * loop checks drawTime before updating it, so the last frame can fall slightly past the
         * outro duration.
         */
        private void drawOverlayFrames() {
            if (VideoExporter.this.outro != null) {
                this.renderer.setOutro(VideoExporter.this.outro);
                long startTime = System.nanoTime() / 1000L;
                long overlayDuration = VideoExporter.this.outro.getDuration();

                long drawTime = 0L;
                while (drawTime < overlayDuration) {
                    drawTime = System.nanoTime() / 1000L - startTime;
                    this.clipPlayTime = drawTime;
                    // Each outro frame is placed after the clips, e.g. playOffset 9,010,000 and
                    // 40,000 elapsed gives 9,050,010.
                    long framePts = this.playOffset + drawTime + 10L;
                    this.drawFrame(framePts, true);
                    this.postProgress(framePts);

                    try {
                        Thread.sleep(10L);
                    } catch (Exception ignored) {
                    }
                }
            }

        }

        /**
         * Converts an output time to a percentage of the scaled total, e.g. 2,500,000 of
         * 10,000,000 gives 25. A post is made only when the value changes, and the runnable reads
         * the field when it runs, so it may report a newer value.
         */
        private void postProgress(final long currentTime) {
            final int progress = (int) ((float) currentTime / (float) this.totalDuration * 100.0F);
            if (this.progressPercent != progress) {
                this.progressPercent = progress;
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!VideoExporter.this.cancelled && VideoExporter.this.listener != null) {
                            VideoExporter.this.listener.onProgress(progressPercent);
                        }

                    }
                });
            }

        }

        /**
         * Without a crop rectangle, this cuts a centered region with the output's aspect ratio.
         * For example, a 1920x1080 clip with rotation 0 and a 720x1280 output has a clip aspect of
         * 1.78 against 0.5625, so the width becomes 1080 times 0.5625, which is 607, and cropX
         * becomes 656.
         */
        private void computeCropRect() {
            Decoder.MediaInfo clipInfo = this.reader.getInfo();
            this.videoWidth = clipInfo.width;
            this.videoHeight = clipInfo.height;

            int readHeight = this.videoHeight;
            // A decoded height of 1088 is treated as 1080.
            if (this.videoHeight == 1088) {
                readHeight = 1080;
            }

            if (VideoExporter.this.cropRect == null) {
                int destW = width;
                int destH = height;

                if (this.clipRotation != 90 && this.clipRotation != 270) {
                    float clipAspect = (float) this.videoWidth / (float) readHeight;
                    float outputAspect = (float) destW / (float) destH;
                    if (clipAspect >= outputAspect) {
                        this.cropWidth = (int) ((float) readHeight * outputAspect);
                        this.cropHeight = readHeight;
                    } else {
                        this.cropWidth = this.videoWidth;
                        this.cropHeight = (int) ((float) this.videoWidth * ((float) destH / (float) destW));
                    }
                } else {
                    // For clips rotated 90 or 270 degrees the stored width and height are swapped
                    // in the aspect comparison, so the crop is chosen against the displayed
                    // orientation.
                    float clipAspect = (float) readHeight / (float) this.videoWidth;
                    float outputAspect = (float) destW / (float) destH;
                    if (clipAspect >= outputAspect) {
                        this.cropWidth = this.videoWidth;
                        this.cropHeight = (int) ((float) this.videoWidth * outputAspect);
                    } else {
                        this.cropWidth = (int) ((float) readHeight * ((float) destH / (float) destW));
                        this.cropHeight = readHeight;
                    }
                }

                this.cropX = (this.videoWidth - this.cropWidth) / 2;
                this.cropY = (readHeight - this.cropHeight) / 2;
            } else {
                // An explicit crop rectangle is taken as inclusive bounds, e.g. left 0 and right
                // 719 gives a width of 720, and each side is clamped to the decoded size.
                cropX = cropRect.left;
                cropY = cropRect.top;
                cropWidth = cropRect.right - cropRect.left + 1;
                cropHeight = cropRect.bottom - cropRect.top + 1;
                if (cropWidth > this.videoWidth) {
                    cropWidth = this.videoWidth;
                }
                if (cropHeight > this.videoHeight) {
                    cropHeight = this.videoHeight;
                }
            }

            // The renderer gets the exact crop before the rounding below, so only the stored
            // fields are made even.
            if (this.renderer != null) {
                this.renderer.setTransform(this.clipRotation, new RectF(0.0F, 0.0F, this.videoWidth, this.videoHeight), new RectF(this.cropX, this.cropY, this.cropX + this.cropWidth, this.cropY + this.cropHeight));
            }

            // Clearing the lowest bit rounds each value down to even, e.g. 607 becomes 606 and 656
            // stays 656.
            this.cropX &= -2;
            this.cropY &= -2;
            this.cropWidth &= -2;
            this.cropHeight &= -2;
        }

        /**
         * Returns 1 when the next clip opened, 2 past the end of the list, and 4 when the decoder
         * failed to open. It uses the renderer's surface, so it must run after the renderer is
         * built.
         */
        private int nextVideoClip() {
            ++this.clipIndex;
            this.releaseReader();
            if (this.clipIndex > this.clipPaths.size() - 1) {
                return 2;
            } else if (this.clipPaths.size() == 0) {
                return 2;
            } else {
                this.clipStarted = false;
                this.clipOffsetPts = -1L;
                this.reader = new MediaDecoder();
                int ret = this.reader.open(this.clipPaths.get(this.clipIndex), 1, VideoExporter.this.useSoftwareDecoder, this.renderer.surface);

                if (ret != 0) {
                    this.releaseReader();
                    return 4;
                } else {
                    // Each clip's rotation comes from its own media info, so clips with different
                    // rotations each get their own transform in computeCropRect.
                    MediaInfo info = MediaUtils.getMediaInfo(this.clipPaths.get(this.clipIndex));

                    this.clipDuration = info.durationUs;
                    this.clipRotation = info.rotation;

                    this.sample = new Decoder.SampleInfo();
                    this.clipPlayTime = 0L;
                    this.formatReady = false;

                    // Every clip after the first starts 10,000 microseconds after the previous one
                    // ends.
                    if (this.playOffset != 0L) {
                        this.playOffset += 10000L;
                    }

                    return 1;
                }
            }
        }
    }

    /**
     * Decodes each clip's audio, converts the channel count and sample rate to the output
     * settings, applies the fade and sends the result to the encoder. Clips that cannot be
     * decoded, as well as muted or sped-up clip audio, become silence of matching length.
     */
    final class AudioEncoder extends EncodeThread {
        boolean backgroundAudio = false;

        private int sourceSampleRate;
        private int sourceChannels;
        /**
         * Scratch arrays reused across samples and reallocated only when the needed length
         * changes.
         */
        private byte[] rawBuffer;
        private byte[] convertBuffer;
        private byte[] encodeBuffer;
        private AudioResampler resampler;

        public AudioEncoder(List<String> paths, long totalDuration) {
            super(paths, totalDuration);
            this.clipPaths = new ArrayList<>(paths);
        }

        @Override
        public final void run() {
            if (this.clipPaths.size() == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!VideoExporter.this.cancelled) {
                            VideoExporter.this.audioDone = true;
                            VideoExporter.this.finishIfComplete();
                        }

                    }
                });
                return;
            }

            Profiler.logElapsed("Encoding Start");
            this.encodeStartTime = System.currentTimeMillis();

            // Background audio keeps both trim fields at -1, so the block below leaves it
            // untrimmed.
            if (!this.backgroundAudio) {
                this.trimStart = VideoExporter.this.startTimeUs;
                this.trimEnd = VideoExporter.this.endTimeUs;
            }

            if (this.trimEnd != -1L && this.trimStart != -1L) {
                this.totalDuration = (long) ((this.trimEnd - this.trimStart) / playbackSpeed);
            } else {
                this.trimStart = -1L;
                this.trimEnd = -1L;
            }

            // The result is not checked. If the first open fails, silence has already been written
            // and the null reader sends the loop straight to the clip-switching code.
            this.advanceClip();

            int encodeState = 0;

            while (!this.stopped) {
                if (encodeState == 0) {
                    int readresult;
                    if (this.reader != null) {
                        try {
                            if (!this.seeked && this.trimStart > 0L) {
                                // Audio reads once after the seek.
                                readresult = this.reader.readBuffer(this.sample, this.trimStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                this.seeked = true;
                            } else {
                                readresult = this.reader.readBuffer(this.sample, -1L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            }
                        } catch (Exception e) {
                            // Audio read failures use error 1000, whereas video read failures use
                            // 1001.
                            this.reportError(1000, e.getMessage());
                            readresult = -1;
                        }

                        if (readresult == -1) {
                            encodeState = 1;
                        } else if (readresult == -2) {
                            // The format result fills in the source sample rate and channel count
                            // that drive the conversions below.
                            this.readSourceFormat();
                            this.formatReady = true;
                        } else {
                            if (this.trimStart != -1L && this.sample.presentationTimeUs < this.trimStart) {
                                continue;
                            }

                            if (this.trimStart != -1L) {
                                // Audio times are not divided by speed, because clip audio is only
                                // decoded at speed 1.
                                this.clipOffsetPts = this.sample.presentationTimeUs;
                            } else if (this.clipOffsetPts == -1L) {
                                this.clipOffsetPts = this.sample.presentationTimeUs;
                            }

                            this.trimStart = -1L;

                            ByteBuffer outputBuffer = this.reader.getOutputBuffer();
                            long currentTime = this.playOffset + this.sample.presentationTimeUs - this.clipOffsetPts;

                            if (this.playOffset + this.sample.presentationTimeUs - this.clipOffsetPts > this.totalDuration) {
                                this.timeLimitReached = true;
                            } else {
                                int progress = (int) ((float) currentTime / (float) this.totalDuration * 100.0F);
                                if (this.progressPercent != progress) {
                                    this.progressPercent = progress;
                                }

                                // Empty samples are skipped without writing or advancing lastPts.
                                if (this.sample.size > 0) {
                                    if (!this.formatReady) {
                                        this.readSourceFormat();
                                        this.formatReady = true;
                                    }

                                    if (this.clipPlayTime < this.sample.presentationTimeUs) {
                                        this.clipPlayTime = this.sample.presentationTimeUs;
                                    }

                                    if (this.lastPts != -1L && this.lastPts > currentTime) {
                                        currentTime = this.lastPts;
                                    }

                                    if (this.rawBuffer == null || this.rawBuffer.length != this.sample.size) {
                                        this.rawBuffer = new byte[this.sample.size];
                                    }

                                    ((Buffer) outputBuffer).position(this.sample.offset);
                                    outputBuffer.get(this.rawBuffer, 0, this.sample.size);
                                    byte[] data = this.rawBuffer;

                                    try {
                                        Logger.logDebug(TAG, "Audio PTS : " + currentTime);

                                        // Samples are handled as 16-bit little-endian PCM. Mono
                                        // input to stereo output doubles the data, e.g. 4,096
                                        // bytes become 8,192.
                                        if (this.sourceChannels == 1) {
                                            if (VideoExporter.this.audioChannels == 2) {
                                                if (this.convertBuffer == null || this.convertBuffer.length != data.length * 2) {
                                                    this.convertBuffer = new byte[data.length * 2];
                                                }

                                                AudioUtils.monoToStereo(data, this.convertBuffer);
                                                data = this.convertBuffer;
                                            }
                                        } else if (this.sourceChannels != VideoExporter.this.audioChannels) {
                                            byte[] left = this.bufferPool.obtainBytes(data.length / this.sourceChannels);
                                            byte[] right = this.bufferPool.obtainBytes(data.length / this.sourceChannels);
                                            short[] leftS = this.bufferPool.obtainShorts(data.length / (this.sourceChannels * 2));
                                            short[] rightS = this.bufferPool.obtainShorts(data.length / (this.sourceChannels * 2));

                                            AudioUtils.splitChannels(data, this.sourceChannels, left, right);
                                            ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(leftS);
                                            ByteBuffer.wrap(right).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rightS);

                                            if (VideoExporter.this.audioChannels == 1) {
                                                short[] mixed = this.bufferPool.obtainShorts(leftS.length);
                                                AudioUtils.mixShorts(leftS, rightS, mixed);
                                                if (this.convertBuffer == null || this.convertBuffer.length != mixed.length * 2) {
                                                    this.convertBuffer = new byte[mixed.length * 2];
                                                }

                                                ByteBuffer.wrap(this.convertBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixed, 0, mixed.length);
                                                this.bufferPool.recycleShorts(mixed);
                                                data = this.convertBuffer;
                                            } else {
                                                if (this.convertBuffer == null || this.convertBuffer.length != left.length * 2) {
                                                    this.convertBuffer = new byte[left.length * 2];
                                                }

                                                AudioUtils.interleave(this.convertBuffer, left, right, left.length);
                                                data = this.convertBuffer;
                                            }

                                            this.bufferPool.recycleBytes(left);
                                            this.bufferPool.recycleBytes(right);
                                            this.bufferPool.recycleShorts(leftS);
                                            this.bufferPool.recycleShorts(rightS);
                                        }

                                        // When rates differ, each channel is resampled separately
                                        // and re-interleaved for stereo. Mono data is first copied
                                        // into a pooled array. The encode buffer is sized from the
                                        // resampler's output.
                                        if (this.sourceSampleRate != audioSampleRate) {
                                            byte[] left;
                                            byte[] right;
                                            if (VideoExporter.this.audioChannels == 2) {
                                                left = this.bufferPool.obtainBytes(data.length / 2);
                                                right = this.bufferPool.obtainBytes(data.length / 2);
                                                AudioUtils.splitStereo(data, left, right);

                                                byte[] outLeft = this.resampler.resample(left, this.sourceSampleRate, audioSampleRate);
                                                byte[] outRight = this.resampler.resample(right, this.sourceSampleRate, audioSampleRate);

                                                if (this.encodeBuffer == null || this.encodeBuffer.length != outLeft.length * 2) {
                                                    this.encodeBuffer = new byte[outLeft.length * 2];
                                                }

                                                AudioUtils.interleave(this.encodeBuffer, outLeft, outRight, outLeft.length);
                                            } else {
                                                left = this.bufferPool.obtainBytes(data.length);
                                                ByteBuffer.wrap(data).get(left);
                                                byte[] outBuffer = this.resampler.resample(left, this.sourceSampleRate, audioSampleRate);

                                                if (this.encodeBuffer == null || this.encodeBuffer.length != outBuffer.length) {
                                                    this.encodeBuffer = new byte[outBuffer.length];
                                                }

                                                ByteBuffer.wrap(this.encodeBuffer).put(outBuffer);
                                                right = null;
                                            }

                                            this.bufferPool.recycleBytes(left);
                                            this.bufferPool.recycleBytes(right);
                                            data = this.encodeBuffer;
                                        }

                                        // Fades out over the last audioFadeOutUs of the output.
                                        // Example: 500,000 remaining of a 2,000,000 fade gives
                                        // volume 0.25.
                                        if (VideoExporter.this.audioFadeOutUs != 0L && this.totalDuration - currentTime < VideoExporter.this.audioFadeOutUs) {
                                            float volume = (float) (this.totalDuration - currentTime) / (float) VideoExporter.this.audioFadeOutUs;
                                            AudioUtils.applyVolume(data, volume);
                                        }

                                        // The timestamp passed to the encoder is in microseconds,
                                        // the same scale as totalDuration.
                                        VideoExporter.this.muxer.encodeAudio(data, data.length, currentTime);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // lastPts only advances for samples that reached the
                                    // conversion step.
                                    this.lastPts = currentTime;
                                }
                            }
                        }
                    } else {
                        readresult = -1;
                    }

                    if (!this.clipStarted && !this.timeLimitReached && (this.stopped || readresult != -1)) {
                        continue;
                    }

                    // Clip audio ends after its last clip, while background audio ends only at the
                    // time limit. Only clip audio gets silence for the outro length, matching the
                    // video track's outro frames.
                    if (this.clipIndex >= this.clipPaths.size() - 1 && !this.backgroundAudio || this.timeLimitReached) {
                        this.playOffset += this.clipPlayTime;

                        if (VideoExporter.this.outro != null && !this.backgroundAudio) {
                            this.writeSilence(VideoExporter.this.outro.getDuration());
                        }

                        this.completed = true;
                        this.stopped = true;
                        continue;
                    }

                    this.playOffset += this.clipPlayTime;

                    // Background audio wraps to the start of its list, e.g. with two files,
                    // finishing index 1 resets to -1 so advanceClip opens index 0 again.
                    if (this.backgroundAudio && this.clipIndex == this.clipPaths.size() - 1) {
                        this.clipIndex = -1;
                    }

                    // A result of 1 resumes reading the new clip. A result of 3 means the open
                    // failed and silence was written, so the next clip is tried. A result of 2
                    // means the list is exhausted, so outro silence is written and the track
                    // finishes.
                    while (true) {
                        int nextResult = this.advanceClip();
                        if (nextResult != 1) {
                            if (nextResult == 3 || nextResult != 2) {
                                continue;
                            }

                            if (VideoExporter.this.outro != null && !this.backgroundAudio) {
                                this.writeSilence(VideoExporter.this.outro.getDuration());
                            }

                            this.timeLimitReached = true;
                            this.completed = true;
                            this.stopped = true;
                        }

                        encodeState = 0;
                        break;
                    }
                }
            }

            // As with video, onFinish runs only for a completed track, so cancel or error skips
            // finishAudio.
            this.releaseReader();
            if (this.completed) {
                this.onFinish();
            }
        }

        /**
         * Mirrors the video completion: finishAudio, a second cancelled check, error 1100 on
         * failure, and audio marked done 100 ms later.
         */
        @Override
        protected final void onFinish() {
            if (this.cancelled) {
                return;
            }

            boolean success = VideoExporter.this.muxer.finishAudio();

            if (this.cancelled) {
                return;
            }

            if (!success) {
                reportError(1100, null);
                return;
            }

            mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!VideoExporter.this.cancelled) {
                        audioDone = true;
                        finishIfComplete();
                    }

                }
            }, 100L);
        }

        private void readSourceFormat() {
            Decoder.MediaInfo info = this.reader.getInfo();
            this.sourceSampleRate = info.sampleRate;
            this.sourceChannels = info.channelCount;
        }

        /**
         * Returns 1 when the next clip opened, 2 past the end of the list, and 3 when the clip was
         * replaced by silence. Decoding is attempted only when not muted and either at speed 1 or
         * for background audio. Otherwise the value -5 forces the silence path.
         */
        private int advanceClip() {
            ++this.clipIndex;
            this.releaseReader();
            if (this.clipIndex > this.clipPaths.size() - 1) {
                return 2;
            } else if (this.clipPaths.size() == 0) {
                return 2;
            } else {
                this.clipStarted = false;
                this.clipOffsetPts = -1L;
                this.reader = new MediaDecoder();

                // Audio is decoded only when not muted and either at speed 1 or for background
                // audio. Otherwise the clip becomes silence as long as its duration divided by
                // speed.
                int ret = !muted && (playbackSpeed == 1.0F || backgroundAudio)
                        ? this.reader.open(this.clipPaths.get(this.clipIndex), 2, false, null) : -5;

                if (ret != 0) {
                    this.releaseReader();
                    // Silence lasts the clip's duration divided by speed, e.g. 6,000,000 at speed
                    // 1.5 gives 4,000,000.
                    this.writeSilence((long) (MediaUtils.getDuration(this.clipPaths.get(this.clipIndex)) / playbackSpeed));
                    return 3;
                } else {
                    this.clipDuration = MediaUtils.getDuration(this.clipPaths.get(this.clipIndex));
                    this.sample = new Decoder.SampleInfo();
                    this.clipPlayTime = 0L;
                    this.formatReady = false;

                    if (this.playOffset != 0L) {
                        this.playOffset += 10000L;
                    }

                    // Each opened clip gets a fresh resampler.
                    resampler = new AudioResampler();

                    return 1;
                }
            }
        }

        /**
         * Writes zeroed 25 ms chunks: the byte count is one fortieth of a second of 16-bit audio,
         * e.g. 22,050 Hz stereo gives 88,200 divided by 40, or 2,205 bytes. Chunks are stamped
         * 25,000 microseconds apart and stop at the scaled total. playOffset still advances by the
         * full duration afterwards.
         */
        private void writeSilence(long duration) {
            int silenceSize = VideoExporter.this.audioChannels == 2 ? VideoExporter.this.audioSampleRate * 2 * 2 / (1000 / 25) : VideoExporter.this.audioSampleRate * 2 / (1000 / 25);
            byte[] silenceBuffer = new byte[silenceSize];
            Arrays.fill(silenceBuffer, (byte) 0);

            long silenceOffset = 0L;

            // The same 10,000 microsecond gap as between decoded clips is added before silence
            // that follows earlier output.
            if (this.playOffset != 0L) {
                this.playOffset += 10000L;
            }

            while (silenceOffset < duration && this.playOffset + silenceOffset < this.totalDuration) {
                VideoExporter.this.muxer.encodeAudio(silenceBuffer, silenceSize, this.playOffset + silenceOffset);
                silenceOffset += 25000L;
            }

            this.playOffset += duration;
        }
    }
}
