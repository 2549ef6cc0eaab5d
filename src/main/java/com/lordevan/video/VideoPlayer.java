/*
 * Plays a list of clips as one continuous timeline. A VideoThread decodes video frames into a
 * SurfaceTexture that DisplayRenderer draws on the main GLDisplay. An AudioOutput thread decodes
 * audio, either from the video clips or from separate audio clips, and writes it to an AudioTrack.
 * Both threads extend PlaybackThread, whose run loop opens clips, applies seek requests, reads
 * decoded samples and passes each one to outputSample. Public calls only set flags under the
 * thread's lock and notify it, and the loop acts on them during its next pass. VideoThread paces
 * frames against the system clock and drives the audio thread's starts, pauses, seeks and end
 * fade; SurfaceDrawer copies each frame to extra displays whose EGL contexts share the main
 * context.
 */
package com.lordevan.video;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.opengl.EGL14;
import android.util.Log;
import android.view.Surface;

import com.lordevan.video.base.ClipWriter;
import com.lordevan.video.decoder.Decoder;
import com.lordevan.video.decoder.MediaDecoder;
import com.lordevan.video.gfx.Logger;
import com.lordevan.video.texture.GLDisplay;
import com.lordevan.video.core.texture.SurfaceTextureRenderer;
import com.lordevan.video.texture.TextureRender;
import com.lordevan.video.view.GLTextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds at most one VideoThread, created by createPlayer and only when a display is set. Most
 * public methods forward to that thread and do nothing while it is null.
 */
public class VideoPlayer extends ClipWriter {
    private static final String LOG_TAG = "k";
    private boolean looping = false;

    /**
     * Set by createPlayer and cleared only by setDisplay when a new display replaces the old one,
     * so after release it still refers to the stopped thread.
     */
    public VideoThread videoThread;

    private boolean paused = false;

    /**
     * timeUs is a position on the whole playlist. VideoThread.seekTo maps it to a clip and, when
     * separate audio is used, seeks the audio to the same position.
     */
    @Override
    public final void seekTo(long timeUs) {
        if (videoThread != null) {
            videoThread.seekTo(timeUs);
        }
    }

    /**
     * Without a display no player can be built, so this call does nothing. The first call creates
     * both threads; later calls only ask the existing thread to run.
     */
    public final void start() {
        if (display == null) {
            return;
        }

        if (videoThread == null) {
            createPlayer();
        }
        videoThread.requestStart();
    }

    /**
     * Reports the playback thread's running flag.
     */
    public final boolean isPlaying() {
        // False before any player exists. running is also cleared when the last clip ends without
        // looping, so this turns false at the end of playback.
        return videoThread != null ? videoThread.running : false;
    }

    @Override
    public final void pause() {
        if (videoThread != null) {
            // Nothing to pause while stopped with an open decoder.
            if (!videoThread.running && videoThread.decoder != null) {
                return;
            }
            // requestPause only clears running, and the playback loop reads that flag once per
            // pass, so the sample being handled may still be output. The caller is then held for
            // 50 ms.
            videoThread.requestPause();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no audio clips, the audio thread plays the video clips' own audio. Otherwise it plays
     * the audio clip list on its own clock. Starting the VideoThread also starts its AudioOutput
     * thread.
     */
    private void createPlayer() {
        if (videoThread == null) {
            if (!hasAudio()) {
                videoThread = new VideoThread(getVideoClips());
            } else {
                videoThread = new VideoThread(getVideoClips(), getAudioClips());
            }
            videoThread.setLooping(looping);
            videoThread.start();
        }
    }

    /**
     * Ends both threads through VideoThread.quit but keeps the reference, so later calls reach a
     * stopped thread until setDisplay builds a new one.
     */
    public final void release() {
        if (videoThread != null) {
            videoThread.quit();
        }
    }

    @Override
    public final Clip createClip(String filePath, boolean isVideo) {
        Clip clip = new Clip();
        clip.path = filePath;

        if (isVideo) {
            MediaInfo info = MediaUtils.getMediaInfo(filePath);
            clip.durationUs = info.durationUs;
            clip.width = info.width;
            clip.height = info.height;
            clip.rotation = info.rotation;
        } else {
            clip.durationUs = MediaUtils.getDuration(filePath);
        }

        return clip;
    }

    @Override
    public final void setOutputOptions(int index, HashMap<String, String> options) {
        super.setOutputOptions(index, options);

        if (videoThread != null) {
            videoThread.requestRedraw();
        }
    }

    @Override
    public final void insertVideoPath(String filePath, final int index) throws InvalidVideoException {
        super.insertVideoPath(filePath, index);

        if (videoThread != null) {
            videoThread.addMediaItem(getVideoClips().get(index), index);
        }
    }

    @Override
    public final void insertVideoClip(Clip clip, final int index) throws InvalidVideoException {
        super.insertVideoClip(clip, index);

        if (videoThread != null) {
            videoThread.addMediaItem(getVideoClips().get(index), index);
        }
    }

    @Override
    public final void insertAudioPath(String filePath, final int index) throws InvalidVideoException {
        super.insertAudioPath(filePath, index);

        if (videoThread != null) {
            // Switch the player to a separate audio track.
            VideoThread output = videoThread;
            Clip clip = getAudioClips().get(index);
            // Playback pauses first. The first audio clip inserted while audio still followed the
            // video clips empties the audio list, so from then on the audio thread plays only
            // audio clips.
            output.requestPause();
            if (!output.hasSeparateAudio) {
                output.audio.clearMediaItems();
            }
            output.hasSeparateAudio = true;
            output.audio.addMediaItem(clip, index);
            // The audio thread now runs on its own clock and loops its list. audioPending stops
            // VideoThread.requestStart from starting audio; audio starts instead in onSeekComplete
            // once the seek to the start completes.
            output.audio.startAudioClock();
            output.audio.setLooping(true);
            output.audioPending = true;
            output.seekToItem(0, 0L);
        }
    }

    /**
     * requestStop saves the open clip and position, and the loop then releases its decoders, so a
     * later requestResume can reopen the same clip and position. The main display and every sub
     * display are then paused.
     */
    public final void suspend() {
        if (videoThread != null) {
            videoThread.requestStop();
        }

        if (display != null) {
            display.onPause();
        }

        // Sub drawers
        synchronized (subDisplays) {
            for (GLDisplay drawer : subDisplays) {
                drawer.onPause();
            }
        }
    }

    @Override
    public final void setMuted(boolean muted) {
        super.setMuted(muted);

        if (videoThread != null && videoThread.audio != null) {
            videoThread.audio.volumeDirty = true;
        }
    }

    /**
     * A null surface quits the player and clears the display but keeps the stopped thread. A new
     * surface is wrapped in a GLDisplay and the player is rebuilt, because VideoThread attaches
     * its GL renderer and EGL factories to the display only in its constructor.
     */
    public final void setDisplay(final GLTextureView surface) {
        if (surface == null) {
            release();
            display = null;
        } else {
            if (surface instanceof GLTextureView) {
                display = new GLDisplay(surface);
            } else {
                Logger.logError(LOG_TAG, "Unknown display type : " + surface.getClass().getSimpleName());
            }
        }

        // drawer is the display chosen above, or null when the surface was null.
        GLDisplay drawer = display;

        if (videoThread != null) {
            if (drawer != null) {
                videoThread.quit();
                videoThread = null;
            } else {
                // With no display, release has already quit the thread. The thread is paused as
                // well and the caller is held for 100 ms.
                videoThread.requestPause();

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }

        if (drawer != null) {
            createPlayer();
        }
    }

    /**
     * GL callback of the main display. The video decoder writes frames into renderer's Surface,
     * and onDrawFrame latches the newest frame, draws it with the current filter and options, then
     * asks the sub displays to redraw and serves frame captures. Its flags are set from the
     * playback thread and read on the GL thread.
     */
    final class DisplayRenderer
            implements GLDisplay.GLRenderCallback {

        /**
         * Filled on the GL thread when readRequested is set; captureFrame reads it after readLatch
         * has been counted down.
         */
        Bitmap frameBitmap;
        SurfaceTextureRenderer renderer;
        boolean active = false; // Whether to draw frame.
        boolean surfaceReady = false; // Whether surface is created and viewport is ready.

        private boolean viewportDirty = false; // Whether to apply the display options again.
        boolean pendingRead = false; // Whether a new video frame waits to be read.
        private boolean paused = false;
        private boolean stateChanged = false; // Whether the paused state is changed.
        boolean readRequested = false; // Whether a bitmap of the frame is requested.

        /**
         * VideoThread's frameLock. It guards renderer state against destroySurface and pause
         * changes, and is notified once the surface is sized so VideoThread.run can stop waiting.
         */
        private Object lock;
        /**
         * Shared with every SurfaceDrawer, so updateTexImage here never runs while a sub display
         * is drawing from the renderer's output texture.
         */
        private Object surfaceLock;

        /**
         * Set by captureFrame, then counted down once and cleared after the bitmap has been read.
         */
        CountDownLatch readLatch;

        public DisplayRenderer(Object lock, Object surfaceLock) {
            this.lock = lock;
            this.surfaceLock = surfaceLock;
        }

        /**
         * Called from holdLastFrame on the playback thread. stateChanged carries the change to
         * onDrawFrame, which switches the outro on or off on the GL thread.
         */
        public final void setPaused(boolean paused) {
            if (this.paused != paused) {
                synchronized (lock) {
                    this.paused = paused;
                    stateChanged = true;
                }
            }
        }

        /**
         * Marks the filter and options for reapplying. While playing, the next decoded frame
         * triggers a draw anyway, so an explicit render is requested only when playback is not
         * running.
         */
        public final void requestRender() {
            viewportDirty = true;

            if (!isPlaying()) {
                display.requestRender();
            }
        }

        @Override
        public final void onDrawFrame(GL10 gl) {
            // active stays false until VideoThread presents its first frame, and is cleared when
            // the surface is destroyed.
            if (!active) {
                return;
            }

            synchronized (lock) {
                if (renderer != null) {
                    // While paused, the renderer draws the player's outro; unpausing removes it
                    // again.
                    if (stateChanged) {
                        stateChanged = false;
                        if (paused) {
                            renderer.setOutro(outro);
                        } else {
                            renderer.setOutro(null);
                        }
                    }

                    if (viewportDirty) {
                        renderer.setMetadata(filterId, options);
                        viewportDirty = false;
                    }

                    try {
                        // pendingRead is set after the decoder releases a frame. updateTexImage
                        // latches it into the texture under surfaceLock; when no new frame has
                        // arrived, this is skipped and the last frame is drawn again.
                        if (pendingRead) {
                            synchronized (surfaceLock) {
                                renderer.updateTexImage();
                            }
                            pendingRead = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (videoThread != null) {
                        renderer.draw();

                        synchronized (subDisplays) {
                            if (subDisplays != null && !subDisplays.isEmpty()) {
                                for (GLDisplay drawer : subDisplays) {
                                    drawer.requestRender();
                                }
                            }
                        }

                        // A capture reads back the frame just drawn. Counting down the latch wakes
                        // captureFrame, and clearing it keeps the latch from being counted down
                        // twice.
                        if (readRequested) {
                            frameBitmap = renderer.textureRender.readBitmap();
                            readRequested = false;

                            if (readLatch != null) {
                                readLatch.countDown();
                                readLatch = null;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);

            if (renderer == null) {
                renderer = new SurfaceTextureRenderer(width, height, false);
                renderer.setFilter(output);
            } else {
                renderer.width = width;
                renderer.height = height;

                if (renderer.textureRender != null) {
                    TextureRender textureRender = renderer.textureRender;
                    textureRender.width = width;
                    textureRender.height = height;
                    textureRender.rebuildOutput();
                }
            }

            // Wakes a VideoThread.run that is waiting for the surface.
            synchronized (lock) {
                lock.notify();
            }

            // requestedIndex of -1 means no clip switch is pending. In that case each surface
            // change seeks to the first clip at 0, which opens it and shows its first frame.
            if (videoThread != null && videoThread.requestedIndex == -1) {
                videoThread.seekToItem(0, 0L);
            }

            // Set last, so surfaceReady is only true once the renderer exists.
            surfaceReady = true;
        }

        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }

    /**
     * GL callback for an extra display. It builds its own TextureRender on the main renderer's
     * texture id, then on each draw copies the main renderer's output texture through its own
     * filter and crop. This depends on its EGL context sharing objects with the main context, as
     * ContextFactory sets up.
     */
    final class SurfaceDrawer implements GLDisplay.GLRenderCallback {

        TextureRender renderer;
        DisplayRenderer frameRenderer;

        int viewWidth;
        int viewHeight;

        boolean needsViewport = true; // true : display options must be applied before the next draw.

        Object surfaceLock;

        public SurfaceDrawer(DisplayRenderer renderer, Object lock) {
            frameRenderer = renderer;
            surfaceLock = lock;
        }

        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
            if (frameRenderer == null) {
                return;
            }

            viewWidth = width;
            viewHeight = height;

            long startTime = System.currentTimeMillis();

            // Wait up to a second for the main renderer.
            while (frameRenderer.renderer == null) {
                // If the main renderer does not appear within 1000 ms, this drawer keeps no
                // renderer and onDrawFrame draws nothing until the next surface change.
                if (System.currentTimeMillis() - startTime > 1000) {
                    return;
                }
            }

            // Share textures for each window.
            renderer = new TextureRender(width, height, frameRenderer.renderer.textureRender.textureId);

            if (output != null) {
                renderer.setCallback(output.reset());
            }
            renderer.init();

            // videoWidth stays 0 until the video thread's first format change. The crop is applied
            // here only once the size is known; otherwise onFormatChanged applies it later through
            // updateViewports.
            if (videoThread != null && videoThread.videoWidth != 0) {
                updateViewport(videoThread.rotation, new RectF(0, 0, videoThread.videoWidth, videoThread.videoHeight));
            }
        }

        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public final void onDrawFrame(GL10 gl) {
            // Nothing is drawn until the main renderer has shown its first frame.
            if (renderer == null || !frameRenderer.active) {
                return;
            }

            if (needsViewport) {
                renderer.setMetadata(filterId, options);
                needsViewport = false;
            }

            // Reading the output texture under surfaceLock keeps this copy from overlapping
            // updateTexImage on the main display.
            synchronized (surfaceLock) {
                renderer.drawFrame(frameRenderer.renderer.outputTextureId, false);
            }
        }

        /**
         * Computes a centre crop of the video that matches this display's aspect ratio, in video
         * pixels. Example: a 1920x1080 clip at rotation 0 on a 1080x1920 view gives ratio 1.78 ≥
         * 0.5625, a 607x1080 window at x 656. A 90-degree 1920x1080 clip on the same view keeps
         * the full frame.
         */
        public final void updateViewport(int orientation, RectF dst) {
            if (renderer == null || viewWidth == 0 || viewHeight == 0) {
                return;
            }

            int width = viewWidth;
            int height = viewHeight;

            int videoWidth = (int) dst.right;
            int videoHeight = (int) dst.bottom;

            // A decoded height of 1088 is handled as 1080 for the crop, as in
            // VideoThread.onFormatChanged.
            if (videoHeight == 1088) {
                videoHeight = 1080;
            }

            int viewportWidth;
            int viewportHeight;

            if (orientation == 90 || orientation == 270) {
                if ((float) videoHeight / videoWidth >= (float) width / height) {
                    viewportWidth = videoWidth;
                    viewportHeight = (int) (videoWidth * ((float) width / height));
                } else {
                    viewportWidth = (int) (videoHeight * ((float) height / width));
                    viewportHeight = videoHeight;
                }
            } else {
                if ((float) videoWidth / videoHeight >= (float) width / height) {
                    viewportWidth = (int) (videoHeight * ((float) width / height));
                    viewportHeight = videoHeight;
                } else {
                    viewportWidth = videoWidth;
                    viewportHeight = (int) (videoWidth * ((float) height / width));
                }
            }

            // The crop window is centred on both axes; the odd pixel from halving is dropped.
            int x = (videoWidth - viewportWidth) / 2;
            int y = (videoHeight - viewportHeight) / 2;

            // computeTexCoords turns the crop window inside dst into texture coordinates, which
            // are passed with the negated orientation.
            renderer.setTexCoords(-orientation, SurfaceTextureRenderer.computeTexCoords(dst, new RectF(x, y, x + viewportWidth, y + viewportHeight), false));
        }
    }

    /**
     * Audio thread. It decodes the current audio clip and writes its PCM to an AudioTrack that is
     * rebuilt on each format change. Either it follows the video clips, with VideoThread seeking
     * and starting it clip by clip, or after startAudioClock it plays its own list as a looping
     * timeline. Volume is worked out per sample for mute and the end fade.
     */
    final class AudioOutput extends PlaybackThread {

        private AudioTrack audioTrack;
        private byte[] audioBuffer;

        /**
         * System time in microseconds when the fade started or last resumed.
         */
        long fadeStartUs;
        /**
         * Fade time still left when fadeStartUs was set. requestPause subtracts the time already
         * played.
         */
        long fadeLeftUs;
        private boolean clockActive = false; // true : using audio clock;
        boolean volumeDirty = true; // Whether to set the volume of audio frame again.
        boolean fadingOut = false; // true : fading out near the end of the video.

        /**
         * super(clips, 2) marks this as the audio track. At a playback rate other than 1, openItem
         * opens no decoder unless startAudioClock sets audioDisabled back to false.
         */
        public AudioOutput(List<Clip> clips) {
            super(clips, 2);
            if (playbackRate != 1.0f) {
                audioDisabled = true;
            }
        }

        /**
         * clockActive is set before the check, so at a rate other than 1 decoding is always
         * enabled here, and outputSample then plays that audio at full volume.
         */
        public final void startAudioClock() {
            clockActive = true;

            if (playbackRate != 1.0f) {
                if (clockActive) {
                    audioDisabled = false;
                } else {
                    audioDisabled = true;
                }
            }
        }

        @Override
        public final void requestStart() {
            super.requestStart();
        }

        @Override
        public final void seekTo(long timeUs) {
            if (!clockActive) {
                super.seekTo(timeUs);
                return;
            }

            long duration = getTotalDuration();
            super.seekTo(duration != 0 ? timeUs % duration : timeUs);
        }

        @Override
        protected final void outputSample(ByteBuffer buffer, Decoder.SampleInfo info, long pts, boolean isTempFrame) {
            if (audioBuffer == null || (audioBuffer.length != info.size)) {
                audioBuffer = new byte[info.size];
            }

            ((Buffer) buffer).position(info.offset);
            buffer.get(audioBuffer, 0, info.size);

            float volume = 1.0f;

            if (fadingOut) {
                // Fade out over the configured duration.
                long elapsedUs = System.nanoTime() / 1000L - fadeStartUs + (audioFadeOutUs - fadeLeftUs);
                // fadeLeftUs starts as the time left, so elapsed time begins at fade minus
                // remaining. For example, fade 2,000,000 and remaining 1,500,000 start at volume
                // 0.75 and reach 0 after 1.5 s.
                volume = 1.0f - ((float) elapsedUs / audioFadeOutUs);

                // Past the fade length the computed volume would go negative; it stays at 0 until
                // the fade is cleared.
                if (volume < 0) {
                    volume = 0;
                }
            }

            if (audioTrack != null) {
                // Volume is set only when marked dirty or while fading, not on every sample. Muted
                // output, or a rate other than 1 without the audio clock, is silenced and not
                // stopped.
                if (volumeDirty || volume != 1.0f) {
                    if (muted || (!clockActive && playbackRate != 1.0f)) {
                        audioTrack.setStereoVolume(0, 0);
                    } else {
                        audioTrack.setStereoVolume(AudioTrack.getMaxVolume() * volume, AudioTrack.getMaxVolume() * volume);
                    }
                    volumeDirty = false;
                }

                audioTrack.write(audioBuffer, 0, info.size);
            }
        }

        /**
         * Time already played in the fade is folded into fadeLeftUs, and requestResume
         * restarts fadeStartUs, so paused time is not counted toward the fade.
         */
        @Override
        public final void requestPause() {
            super.requestPause();

            if (fadingOut) {
                fadeLeftUs -= System.nanoTime() / 1000L - fadeStartUs;
            }
        }

        @Override
        public final void requestResume() {
            super.requestResume();

            if (fadingOut) {
                fadeStartUs = System.nanoTime() / 1000L; // system time [microseconds]
            }
        }

        @Override
        protected final void onResumeRequested() {
            // do nothing.
        }

        @Override
        protected final void onSeekComplete(int index, long timeUs) {
            // do nothing.
        }

        @Override
        protected final void holdLastFrame() {
            // do nothing.
        }

        /**
         * Runs once when the loop ends; the track is released before the decoder.
         */
        @Override
        protected final void onStop() {
            releaseAudioTrack();
        }

        /**
         * Audio with its own clock always moves on to its next clip. Otherwise it stops at each
         * clip end and is restarted clip by clip from VideoThread.onSeekComplete.
         */
        @Override
        protected final boolean shouldWaitForSeek() {
            return clockActive ? true : waitingForSeek;
        }

        @Override
        protected final void onFormatChanged() {
            releaseAudioTrack();
            Decoder.MediaInfo format = decoder.getInfo();

            int channelConfig;

            if (format.channelCount == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else if (format.channelCount == 3) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            } else if (format.channelCount == 4) {
                channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
            } else if (format.channelCount == 5) {
                channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            } else if (format.channelCount == 6) {
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
            } else if (format.channelCount == 7) {
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            } else if (format.channelCount == 8) {
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }

            int minBufferSize = AudioTrack.getMinBufferSize(format.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            // A new track needs its volume set, so the next sample applies it.
            volumeDirty = true;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

            // If play fails, the track is dropped and samples are not written until the next
            // format change builds a new one.
            try {
                audioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
                releaseAudioTrack();
            }
        }

        /**
         * Errors from release are ignored. The field is cleared either way, so outputSample stops
         * writing.
         */
        private void releaseAudioTrack() {
            if (audioTrack != null) {
                try {
                    audioTrack.release();
                } catch (Exception e) {
                }

                audioTrack = null;
            }
        }
    }

    /**
     * Video track thread that owns the GL setup and the AudioOutput. Each decoded frame is
     * released at its rate-scaled time, measured from syncStartUs, and the display is then asked
     * to redraw; frames that are already late are dropped. Playback requests are passed on to the
     * audio thread, and seek completion restarts audio at the matching clip and time.
     */
    public final class VideoThread extends PlaybackThread {

        /**
         * Decoded size from the last format change; SurfaceDrawer reads it to crop sub displays
         * added later.
         */
        private int videoWidth;
        private int videoHeight;

        /**
         * Crop window in decoded pixels. After it has been applied, each value is rounded down to
         * an even number.
         */
        private int viewportX;
        private int viewportY;
        private int viewportW;
        private int viewportH;

        private Paint paint;

        AudioOutput audio;

        /**
         * Audio follows the video clips, so AudioOutput gets the same list.
         */
        public VideoThread(List<Clip> clips) {
            super(clips, 1);
            initPlayback(clips);
        }

        /**
         * Separate audio: AudioOutput gets the audio clip list and its own clock.
         */
        public VideoThread(List<Clip> clips, List<Clip> audio) {
            super(clips, 1);
            hasSeparateAudio = true;
            initPlayback(audio);
        }

        /**
         * initGL runs from the constructor after the field initializers below, so frameLock,
         * surfaceLock and surfaceDrawers already exist. Without a display, renderer stays null.
         */
        private void initPlayback(List<Clip> audio) {
            if (display != null) {
                initGL();
            }

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            this.audio = new AudioOutput(audio);
            if (hasSeparateAudio) {
                this.audio.startAudioClock();
                this.audio.setLooping(true);
            }
        }

        private DisplayRenderer renderer;
        private EGLContext eglContext;

        /**
         * A frame with rate-scaled time t is due at syncStartUs + t, in microseconds; 0 means no
         * sync base is set.
         */
        private long syncStartUs; // Start time for sync.

        /**
         * One SurfaceDrawer per extra display, keyed by that display so its SurfaceFactory can
         * find it when the surface is destroyed.
         */
        private ConcurrentHashMap<GLDisplay, SurfaceDrawer> surfaceDrawers = new ConcurrentHashMap<GLDisplay, SurfaceDrawer>(); // additional display
        private Object frameLock = new Object();
        private Object surfaceLock = new Object();
        private boolean drawersDirty = false; // Redraw is requested before the renderer exists.
        boolean hasSeparateAudio = false; // true : using audio frames of separate media file.

        private long skipFrames = 0;
        private long lastFramePtsUs = 0;
        private long audioOffsetUs = 0;

        private final long syncWindowUs = 1000;
        /**
         * Set by insertAudioPath so that audio starts in onSeekComplete and not in requestStart.
         */
        boolean audioPending = false;

        /**
         * Playlist position: the full durations of earlier clips plus the current frame's time.
         * During the outro hold it is the time elapsed in the outro.
         */
        protected long currentPositionUs = 0;

        /**
         * Frames released since the last check and the rate measured at that check, updated about
         * once a second.
         */
        private long framesSinceCheck;
        private long lastFpsCheckMs;
        private int fps;

        /**
         * Sums the full durations of clips before currentIndex, then adds the last frame's pts
         * clamped to the current clip's duration. Example: with clips of 5,000,000 and 8,000,000,
         * a pts of 2,000,000 in the second clip gives 7,000,000.
         */
        private void updateDuration() {
            long time = 0;
            for (int i = 0; i <= currentIndex - 1; i++) {
                time += mediaItems.get(i).durationUs;
            }

            time += lastFramePtsUs > duration ? duration : lastFramePtsUs;
            currentPositionUs = time;
        }

        @Override
        public final synchronized void start() {
            super.start();
            audio.start();
        }

        @Override
        public final void run() {
            if (display != null && !renderer.surfaceReady) {
                synchronized (frameLock) {
                    try {
                        frameLock.wait(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            super.run();
        }

        /**
         * Asks the GL thread to read back the next drawn frame and blocks the caller for up to 1
         * s. It returns null on timeout or interrupt. The read happens only in a draw that runs
         * while the renderer is active and both VideoPlayer.videoThread and the GL renderer are
         * set.
         */
        public final Bitmap captureFrame() {
            CountDownLatch latch = new CountDownLatch(1);
            renderer.readRequested = true;
            renderer.readLatch = latch;
            display.requestRender();

            try {
                if (latch.await(1000, TimeUnit.MILLISECONDS)) {
                    return renderer.frameBitmap;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final Surface getSurface() {
            // The decoder renders into the main renderer's Surface. This is null without a display
            // or before the surface is sized, and openItem then passes null to decoder.open.
            return renderer != null && renderer.renderer != null ? renderer.renderer.surface : null;
        }

        @Override
        protected final void onFormatChanged() {
            Decoder.MediaInfo format = decoder.getInfo();
            videoWidth = format.width;
            videoHeight = format.height;

            // A height of 1088 is handled as 1080 for the crop only; src keeps the decoded height.
            int height = videoHeight;
            if (videoHeight == 1088) {
                height = 1080;
            }

            if (cropRect == null) {
                int viewWidth = VideoPlayer.this.width;
                int viewHeight = VideoPlayer.this.height;

                if (rotation == 90 || rotation == 270) {
                    if ((float) height / videoWidth >= (float) viewWidth / viewHeight) {
                        viewportW = videoWidth;
                        viewportH = (int) (videoWidth * ((float) viewWidth / viewHeight));
                    } else {
                        viewportW = (int) (height * ((float) viewHeight / viewWidth));
                        viewportH = height;
                    }
                } else {
                    // Example: a 1920x1080 clip at rotation 0 on a 1000x1000 player gives ratio
                    // 1.78 ≥ 1, so the crop is 1080x1080 at x 420, y 0.
                    if ((float) videoWidth / height >= (float) viewWidth / viewHeight) {
                        viewportW = (int) (height * ((float) viewWidth / viewHeight));
                        viewportH = height;
                    } else {
                        viewportW = videoWidth;
                        viewportH = (int) (videoWidth * ((float) viewHeight / viewWidth));
                    }
                }

                viewportX = (videoWidth - viewportW) / 2;
                viewportY = (height - viewportH) / 2;
            } else {
                viewportX = cropRect.left;
                viewportY = cropRect.top;
                // cropRect bounds are inclusive: left 0 and right 639 give a width of 640.
                viewportW = cropRect.right - cropRect.left + 1;
                viewportH = cropRect.bottom - cropRect.top + 1;
            }

            if (renderer != null && renderer.renderer != null) {
                RectF src = new RectF(0, 0, videoWidth, videoHeight);
                RectF dst = new RectF(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH);
                renderer.renderer.setTransform(rotation, src, dst);

                updateViewports(rotation, src);
            }

            // Keep same position for RGB and UV elements of pixels.
            viewportX &= ~1;
            viewportY &= ~1;
            viewportW &= ~1;
            viewportH &= ~1;
        }

        @Override
        protected final void outputSample(ByteBuffer buffer, Decoder.SampleInfo info, long pts, boolean isTempFrame) {
            // frameCount counts frames whose pts share the same whole second, and restarts at 1
            // when the second changes.
            long sec = pts / 1000000;

            if (lastFpsSecond != sec) {
                frameCount = 1;
                lastFpsSecond = sec;
            } else {
                frameCount += 1;
            }

            long sysTime = System.currentTimeMillis();
            long scaledPtsUs = (long) (pts / playbackRate); // Video time in accordance with playback rate.

            boolean skip = true; // Whether the current frame is not drawn.
            if (syncStartUs + scaledPtsUs - System.currentTimeMillis() * 1000L > 1000000) {
                // Frame is more than a second ahead: reset start time.
                syncStartUs = 0;
                // The frame is left undrawn and lastFramePtsUs unchanged. With the base cleared,
                // the next real frame is drawn and sets a new base.
                return;
            }

            // The position is updated even for frames that are then dropped as late.
            lastFramePtsUs = pts;
            updateDuration();

            if (syncStartUs != 0 && sysTime * 1000L - (syncStartUs + scaledPtsUs) > 0) {
                // Skip the frame if system time is later than current frame.
                skipFrames += 1;
            } else {
                sysTime = System.currentTimeMillis() * 1000L;

                // The first frame released activates the GL renderer; before that, onDrawFrame
                // draws nothing.
                if (!renderer.active) {
                    renderer.active = true;
                }

                // A redraw requested before the renderer existed is applied now.
                if (drawersDirty) {
                    renderer.requestRender();
                    resetDrawers();
                    drawersDirty = false;
                }

                long waitTimeUs = System.currentTimeMillis();

                // Frames not yet due wait here in 1 ms sleeps. Example: with syncStartUs
                // 1,000,000,000 and a scaled pts of 40,000, the frame is released once the clock
                // passes 1,000,040,000. An interrupt quits the thread.
                if (syncStartUs != 0) {
                    while (syncStartUs + scaledPtsUs > System.currentTimeMillis() * 1000L) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            quit();
                            break;
                        }
                    }
                }

                // The decoder buffer is released before pendingRead is set, and the draw request
                // then latches the new image in onDrawFrame.
                decoder.releaseOutputBuffer();
                renderer.pendingRead = true;
                display.requestRender();

                waitTimeUs = System.currentTimeMillis();
                // Every released frame counts. Once at least a second has passed, fps is the frame
                // count divided by the whole seconds elapsed, and the window restarts. Example: 31
                // frames over 1,200 ms gives 31.
                if (waitTimeUs - lastFpsCheckMs < 1000) {
                    framesSinceCheck += 1;
                } else {
                    framesSinceCheck += 1;
                    fps = (int) (framesSinceCheck / ((waitTimeUs - lastFpsCheckMs) / 1000));
                    framesSinceCheck = 0;
                    lastFpsCheckMs = waitTimeUs;
                }

                skip = false;
            }

            // syncStartUs of 0 means no sync base. The first real frame after a start, seek or
            // seek completion sets it, so timing is measured from that frame. Previews never set
            // it.
            if (!isTempFrame && syncStartUs == 0) {
                // Example: a real frame at pts 2,000,000 at rate 2.0 has a scaled time of
                // 1,000,000, so syncStartUs becomes the current time minus 1,000,000, and later
                // frames fall due relative to it.
                syncStartUs = sysTime - scaledPtsUs;
                Log.i(LOG_TAG, "Start Time(Video) : " + sysTime);
            }

            // The position callback and the fade are updated only for drawn real frames outside a
            // clip switch.
            if (!isTempFrame && !waitingForSeek && !skip) {
                // The listener receives the frame time within the current clip, clamped to that
                // clip's duration, not currentPositionUs.
                final long value = lastFramePtsUs > duration ? duration : lastFramePtsUs;

                // Fade out the audio during the last part of the playlist.
                boolean fadeOut = (audioFadeOutUs != 0) && ((getTotalDuration() / playbackRate - currentPositionUs / playbackRate) <= audioFadeOutUs);

                if (fadeOut) {
                    if (!audio.fadingOut) {
                        audio.fadingOut = true;
                        audio.fadeStartUs = System.nanoTime() / 1000L;
                        audio.fadeLeftUs = (long) ((getTotalDuration() - currentPositionUs) / playbackRate);
                    }
                } else if (audio.fadingOut) {
                    audio.fadingOut = false;
                    audio.fadeStartUs = 0;
                    audio.fadeLeftUs = 0;
                    audio.volumeDirty = true;
                }

                // The listener is called on handler's thread, not on this playback thread.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onPositionChanged(value);
                        }
                    }
                });
            }
        }

        @Override
        public final void requestStart() {
            if (running) {
                return;
            }

            syncStartUs = 0; // Reset start time for audio-syncing.
            super.requestStart();

            if (!audioPending) {
                audio.requestStart();
            }
        }

        @Override
        public final void requestPause() {
            super.requestPause();

            audio.requestPause();
            audio.volumeDirty = true;
        }

        @Override
        public final void requestStop() {
            audio.requestStop();
            super.requestStop();
        }

        @Override
        public final void requestResume() {
            requestRedraw();
            audio.requestResume();
            super.requestResume();
        }

        /**
         * Without a renderer the request is kept in drawersDirty and applied when the next frame
         * is released.
         */
        public final void requestRedraw() {
            if (renderer != null) {
                renderer.requestRender();
                resetDrawers();
            } else {
                drawersDirty = true;
            }
        }

        @Override
        public final void addMediaItem(Clip clip, int index) {
            if (!hasSeparateAudio) {
                audio.addMediaItem(clip, index);
            }
            super.addMediaItem(clip, index);
        }

        @Override
        public final void seekToItem(int index, long timeUs) {
            super.seekToItem(index, timeUs);

            if ((index != 0 || timeUs != 0) && hasSeparateAudio) { // Seek audio only when index or seek position is not start for video track.
                // Separate audio seeks to the playlist time: the full durations of the video clips
                // before index, plus timeUs. Example: index 2 after clips of 4,000,000 and
                // 6,000,000 at 1,000,000 gives 11,000,000, which AudioOutput.seekTo wraps within
                // its own length.
                long audioTimeUs = 0;
                for (int i = 0; i < index; i++) {
                    audioTimeUs += mediaItems.get(i).durationUs;
                }
                audio.seekTo(audioTimeUs + timeUs);
            }
        }

        @Override
        public final void seekTo(long timeUs) {
            syncStartUs = 0;

            if (hasSeparateAudio) {
                audio.seekTo(timeUs - audioOffsetUs);
            }

            super.seekTo(timeUs);
        }

        @Override
        protected final void quit() {
            if (quit) {
                return;
            }

            requestPause();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.quit();
            audio.quit();
        }

        @Override
        public final void setLooping(boolean looping) {
            super.setLooping(looping);

            audio.setLooping(looping);
        }

        @Override
        protected final void onResumeRequested() {
            if (display != null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onSeekComplete(int index, long timeUs) {
            lastFramePtsUs = 0;
            skipFrames = 0;
            syncStartUs = 0;

            if (audio != null) {
                if (!hasSeparateAudio) {
                    audio.seekToItem(index, timeUs);

                    if (running) {
                        audio.requestStart();
                    }
                } else {
                    if (index == 0 && timeUs == 0) {
                        audio.seekTo(0);
                    }

                    if (audioPending && running) {
                        audio.requestStart();
                    }
                }

                audioPending = false;
            }
        }

        @Override
        protected final void onPlaybackEnd() {
            if (audio != null) {
                audio.requestPause();
            }
        }

        @Override
        protected final void holdLastFrame() {
            if (outro != null) {
                long curTimeUs = System.nanoTime() / 1000L;
                long dur = outro.getDuration();
                long elapsedTimeUs = 0L;
                renderer.setPaused(true);

                while (elapsedTimeUs < dur && !suspended && !waitingForSeek && !seekRequested) {
                    elapsedTimeUs = System.nanoTime() / 1000L - curTimeUs;
                    currentPositionUs = elapsedTimeUs;

                    display.requestRender();

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }

                renderer.setPaused(false);
            }
        }

        /**
         * Hooks into the main display's EGL lifecycle. The context factory records the context in
         * eglContext so sub display contexts can share it. The surface factory tears down the
         * renderer on surface loss, so the next onSurfaceChanged builds a new one. The display is
         * then started, and each sub display gets a SurfaceDrawer.
         */
        private void initGL() {
            GLDisplay mainDisplay = display;
            mainDisplay.prepare();

            renderer = new DisplayRenderer(frameLock, surfaceLock);
            mainDisplay.setSurfaceFactory(new GLDisplay.GLSurfaceFactory() {
                @Override
                public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                    if (eglContext != null) {
                        // The context is made current on the dying surface so the renderer's GL
                        // objects are released on a valid context. While quitting, the renderer is
                        // not touched.
                        egl.eglMakeCurrent(display, surface, surface, eglContext);
                        if (!VideoThread.this.quit) {
                            synchronized (frameLock) {
                                // Done under frameLock, so it cannot interleave with the locked
                                // part of onDrawFrame.
                                renderer.active = false;
                                renderer.surfaceReady = false;
                                if (renderer.renderer != null) {
                                    renderer.renderer.release();
                                    renderer.renderer = null;
                                }
                            }
                        }
                        // Unbind the context from the surface.
                        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    }

                    egl.eglDestroySurface(display, surface);
                }

                @Override
                public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, Object native_window) {
                    // An IllegalArgumentException from window creation is printed, and null is
                    // returned in place of a surface.
                    EGLSurface result = null;

                    try {
                        result = egl.eglCreateWindowSurface(display, eglConfig, native_window, null);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    return result;
                }
            });

            mainDisplay.setContextFactory(new GLDisplay.GLContextFactory() {
                @Override
                public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                    egl.eglDestroyContext(display, context);
                    eglContext = null;
                }

                @Override
                public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                    // EGL_CONTEXT_CLIENT_VERSION 2 requests an OpenGL ES 2.0 context.
                    int[] attribList = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                    EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
                    // Recorded so ContextFactory can share it with sub displays; cleared again in
                    // destroyContext.
                    eglContext = context;
                    return context;
                }
            });

            mainDisplay.setRenderer(renderer);
            mainDisplay.start();

            // Sub displays registered before this thread existed get drawers now. An exception
            // while iterating is printed, and any displays left in the list get no drawer.
            List<GLDisplay> list = subDisplays;
            try {
                for (GLDisplay drawer : list) {
                    addSurfaceDrawer(drawer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void addSurfaceDrawer(GLDisplay drawer) {
            // Needs the main renderer, so nothing is attached without a display. Each sub display
            // gets a surface factory bound to it, a context factory that shares the main context,
            // and a SurfaceDrawer on the main renderer and surfaceLock. It is then registered so
            // destroySurface and viewport updates can find it.
            if (renderer != null) {
                drawer.prepare();

                GLDisplay.GLSurfaceFactory surfaceFactory = new SurfaceFactory(drawer);
                drawer.setSurfaceFactory(surfaceFactory);

                // Contexts of sub displays share the main context.
                GLDisplay.GLContextFactory contextFactory = new ContextFactory();
                drawer.setContextFactory(contextFactory);

                SurfaceDrawer subDrawer = new SurfaceDrawer(renderer, surfaceLock);
                drawer.setRenderer(subDrawer);
                drawer.start();

                synchronized (surfaceDrawers) {
                    surfaceDrawers.put(drawer, subDrawer);
                }
            }
        }

        /**
         * Creates window surfaces the same way as the main factory. On destroy it releases only
         * this display's TextureRender, and SurfaceDrawer builds a new one on its next
         * onSurfaceChanged.
         */
        final class SurfaceFactory implements GLDisplay.GLSurfaceFactory {
            GLDisplay drawer;

            public SurfaceFactory(GLDisplay drawer) {
                this.drawer = drawer;
            }

            @Override
            public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, Object native_window) {
                EGLSurface result = null;

                try {
                    result = egl.eglCreateWindowSurface(display, eglConfig, native_window, null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                synchronized (surfaceDrawers) {
                    SurfaceDrawer subDrawer = surfaceDrawers.get(drawer);
                    if (subDrawer != null && subDrawer.renderer != null) {
                        subDrawer.renderer.release();
                        subDrawer.renderer = null;
                    }
                }

                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
            }
        }

        final class ContextFactory implements GLDisplay.GLContextFactory {
            @Override
            public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                int[] attribList = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

                // Wait up to a second for the main context.
                long startTime = System.currentTimeMillis();

                // The loop spins without sleeping. After 1000 ms the context is created with
                // whatever eglContext holds at that point.
                while (eglContext == null) {
                    if (System.currentTimeMillis() - startTime > 1000) {
                        break;
                    }
                }

                // Sharing the main context lets the sub display sample the main renderer's
                // textures.
                return egl.eglCreateContext(display, eglConfig, eglContext, attribList);
            }

            @Override
            public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        }

        /**
         * Applies the new video size and rotation to every sub display; called from
         * onFormatChanged.
         */
        private void updateViewports(int orientation, RectF dst) {
            synchronized (surfaceDrawers) {
                if (!surfaceDrawers.isEmpty()) {
                    for (SurfaceDrawer drawer : surfaceDrawers.values()) {
                        drawer.updateViewport(orientation, dst);
                    }
                }
            }
        }

        /**
         * Marks every sub display to reapply the filter and options on its next draw.
         */
        private void resetDrawers() {
            synchronized (surfaceDrawers) {
                if (!surfaceDrawers.isEmpty()) {
                    for (SurfaceDrawer drawer : surfaceDrawers.values()) {
                        drawer.needsViewport = true;
                    }
                }
            }
        }

        @Override
        protected final void onStop() {
            // do nothing.
        }
    }

    /**
     * Decode loop for one track (1 video, 2 audio) over a list of clips. Control methods called
     * from other threads set fields under lock and notify. Each pass of run handles, in order,
     * release and restart requests, a pending clip switch, a pending in-clip seek, and then one
     * sample, which goes to outputSample. A read result of -1 ends the clip, after which the loop
     * opens the next clip, loops, or ends playback; when idle it waits on lock.
     */
    abstract class PlaybackThread extends Thread {

        protected final Object lock = new Object();

        boolean running = false; // true while playback runs.
        private boolean looping = false; // true : loop.

        /**
         * currentIndex is the open clip, -1 before any clip is opened or after the list changes.
         * requestedIndex is the clip the next openItem opens, and -1 means the one after
         * currentIndex.
         */
        int currentIndex = -1;
        int requestedIndex = -1;

        protected ArrayList<Clip> mediaItems; // Clips to be played
        Decoder decoder;
        private int trackType; // 1 : video, 2 : audio
        boolean quit = false;
        private Decoder.SampleInfo sampleInfo;
        /**
         * When set, openItem advances the index but opens no decoder.
         */
        boolean audioDisabled = false;

        protected boolean waitingForSeek = false; // If true, the next clip is opened.
        /**
         * Lets the video track keep decoding while not running until one real frame is output
         * after a seek or clip switch, so the new position is shown while paused.
         */
        protected boolean playing = true;

        /**
         * seekTarget is the requested time inside the clip. seekTimeUs is the time the next
         * readBuffer seeks to and is used by one read only. targetTimeUs is the time the first
         * shown frame must reach. -1 means none for each of them.
         */
        protected long seekTarget = -1;
        protected long seekTimeUs = -1;
        protected long targetTimeUs = -1;
        protected boolean seekRequested = false; // true : position seeks in the same clip.

        protected int skipCount = 0; // number of skipped frames.

        /**
         * pts of the last sample read, reset to -1 after a decoder seek; lastOutputUs is the pts
         * of the last sample output.
         */
        protected long lastPtsUs = -1;
        protected long lastOutputUs = -1;
        protected int rotation; // rotation of current clip
        protected long duration; // duration of current clip
        /**
         * If no format change arrived first, onFormatChanged runs on the first sample of each
         * clip.
         */
        private boolean decoderStarted = false;

        /**
         * Clip and position saved by requestStop, or by a seek while suspended; requestResume
         * seeks back to them.
         */
        protected int savedIndex = -1;
        protected long savedPositionUs = 0;
        protected boolean suspended = false;
        protected boolean releaseRequested = false; // Whether to release decoder.
        protected boolean restartRequested = false;

        protected long lastFpsSecond = 0;
        protected int frameCount = 0;

        public PlaybackThread(List<Clip> clips, int trackType) {
            // The list is copied, so later changes go through addMediaItem and clearMediaItems and
            // not through the caller's list.
            mediaItems = new ArrayList<Clip>(clips);
            this.trackType = trackType;
        }

        @Override
        public void run() {
            if (mediaItems == null) {
                return;
            }

            boolean needsReopening = false; // If true, the current clip reached its end.
            while (!quit) {
                // Release and restart requests from requestStop and requestResume are carried out
                // on this thread, where the decoder is used.
                if (releaseRequested) {
                    releaseDecoder();
                    releaseRequested = false;
                }

                if (restartRequested) {
                    waitingForSeek = true;
                    onResumeRequested();
                    restartRequested = false;
                }

                // The video track keeps decoding while paused for as long as playing is set; audio
                // decodes only while running.
                if ((mediaItems.size() > 0) && (running || (playing && trackType == 1))) {
                    if (waitingForSeek) {
                        openItem();
                        needsReopening = false;
                    }

                    if (seekRequested) {
                        synchronized (lock) {
                            // A seek after the clip reached its end reopens the same clip, and
                            // openItem then applies seekTarget.
                            if (needsReopening) {
                                requestedIndex = currentIndex;
                                openItem();
                                needsReopening = false;
                            } else {
                                if (trackType == 1) {
                                    // A forward video seek of under 1 s from the last read frame
                                    // keeps decoding without a decoder seek, and targetTimeUs
                                    // alone makes the earlier frames get skipped. Example: last
                                    // pts 3,000,000 and target 3,400,000.
                                    if (seekTarget >= lastPtsUs && seekTarget - lastPtsUs < 1000000) {
                                        // Seek for adjacent time. Do nothing.
                                    } else {
                                        lastPtsUs = -1;
                                        seekTimeUs = seekTarget;
                                    }
                                } else {
                                    lastPtsUs = -1;
                                    seekTimeUs = seekTarget;
                                }
                                targetTimeUs = seekTarget;

                                seekTarget = -1;
                                skipCount = 0;
                            }

                            seekRequested = false;
                        }
                    }

                    if ((decoder != null) && !needsReopening) {
                        int index = -1;
                        synchronized (lock) {
                            if (trackType == 1) {
                                try {
                                    // Seeks in the first 50 ms use SEEK_TO_CLOSEST_SYNC, the mode
                                    // audio always uses.
                                    if (seekTimeUs != -1 && seekTimeUs < 50000) {
                                        index = decoder.readBuffer(sampleInfo, seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                    } else {
                                        index = decoder.readBuffer(sampleInfo, seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A read failure posts an error that releases the player on
                                    // the handler's thread, and here it is treated as the end of
                                    // the clip.
                                    postError(1001);
                                    index = -1;
                                }
                            } else {
                                try {
                                    index = decoder.readBuffer(sampleInfo, seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                } catch (Exception e) {
                                    postError(1000);
                                    index = -1;
                                }
                            }

                            seekTimeUs = -1;
                        }

                        // -1 ends the clip, -2 reports a new output format, and any other value is
                        // a sample whose buffer is read below.
                        if (index == -1) {
                            needsReopening = true;
                        } else if (index == -2) {
                            onFormatChanged();
                            decoderStarted = true;
                        } else {
                            if (!decoderStarted) {
                                onFormatChanged();
                                decoderStarted = true;
                            }

                            boolean isTempFrame = false;
                            boolean skip = false; // If true, skip current frame.
                            if (trackType == 1) {
                                // A frame is shown when it is the first at or past targetTimeUs
                                // and the previous read was at or before the target. The first
                                // read after a decoder seek and frames before the target are
                                // skipped. If reads are already past the target, more than 15
                                // frames must be skipped before the next one past it is shown.
                                if (targetTimeUs != -1) {
                                    if (lastPtsUs != -1) {
                                        if (sampleInfo.presentationTimeUs < targetTimeUs) {
                                            skip = true;
                                            skipCount = 0;
                                        } else if (lastPtsUs > targetTimeUs) {
                                            skip = true;
                                        }
                                    } else {
                                        skip = true;
                                    }

                                    if (sampleInfo.presentationTimeUs > targetTimeUs) {
                                        if (skipCount > 15) { // If more than 15 frames skipped, draw the current frame.
                                            skip = false;
                                        }
                                    }

                                    lastPtsUs = sampleInfo.presentationTimeUs;

                                    try {
                                        Thread.sleep(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Skipped frames are dropped unless another seek is already
                                    // pending. In that case a frame between the last shown frame
                                    // and the new target is output as a preview (isTempFrame) that
                                    // does not complete the seek.
                                    if (skip) {
                                        skipCount += 1;
                                        if (!seekRequested) {
                                            continue;
                                        } else if (seekTarget < lastOutputUs) {
                                            if (sampleInfo.presentationTimeUs > seekTarget && sampleInfo.presentationTimeUs < lastOutputUs) {
                                                isTempFrame = true;
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            if (sampleInfo.presentationTimeUs < seekTarget && sampleInfo.presentationTimeUs > lastOutputUs) {
                                                // draw temp frame while seek time is not reached yet.
                                                isTempFrame = true;
                                            } else {
                                                continue;
                                            }
                                        }
                                    }
                                }

                                // The first real frame after a target completes the seek.
                                if (targetTimeUs != -1 && !isTempFrame) {
                                    onSeekComplete(currentIndex, sampleInfo.presentationTimeUs);
                                }
                            }

                            lastPtsUs = sampleInfo.presentationTimeUs;
                            lastOutputUs = sampleInfo.presentationTimeUs;

                            targetTimeUs = -1;

                            outputSample(decoder.getOutputBuffer(), sampleInfo, sampleInfo.presentationTimeUs, isTempFrame);

                            // After the first real frame outside a clip switch, the video track
                            // stops decoding while paused.
                            if (playing && !waitingForSeek && !isTempFrame) {
                                playing = false;
                            }
                        }

                        if (!quit && index == -1) {
                            // For the last video clip with an outro, the last frame is held first.
                            // A seek during the hold restarts the loop instead of advancing.
                            if (trackType == 1 && currentIndex == mediaItems.size() - 1 && outro != null) {
                                holdLastFrame();
                                if (waitingForSeek || seekRequested) {
                                    continue;
                                }
                            }

                            synchronized (lock) {
                                // When there is another clip or looping is on, shouldWaitForSeek
                                // decides whether the loop opens the next clip itself or stops
                                // running. The last clip without looping ends playback, and only
                                // the video track notifies the listener.
                                if (looping || currentIndex < mediaItems.size() - 1) {
                                    waitingForSeek = shouldWaitForSeek();
                                    if (!waitingForSeek) {
                                        running = false;
                                    }
                                } else {
                                    running = false;
                                    onPlaybackEnd();

                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null && trackType == 1) {
                                                listener.onFinished(VideoPlayer.this);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    synchronized (lock) {
                        try {
                            // Idle: waits for a notify from a request, unless a clip switch is
                            // pending. An interrupt ends the loop.
                            if (!waitingForSeek) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            quit = true;
                        }
                    }
                }
            }

            // Subclass cleanup runs before the decoder is released.
            onStop();
            releaseDecoder();
        }

        protected abstract void onSeekComplete(int index, long timeUs);

        protected abstract void outputSample(ByteBuffer buffer, Decoder.SampleInfo info, long pts, boolean isTempFrame);

        protected void onPlaybackEnd() {

        }

        protected abstract void onStop();

        protected abstract void onResumeRequested();

        protected boolean shouldWaitForSeek() {
            // By default the next clip is opened automatically at a clip end.
            return true;
        }

        protected Surface getSurface() {
            // By default a track decodes without an output Surface.
            return null;
        }

        protected abstract void onFormatChanged();

        protected abstract void holdLastFrame();

        public void requestStart() {
            // Does nothing while running; otherwise it sets running and wakes the idle wait.
            if (running) {
                return;
            }

            synchronized (lock) {
                if (currentIndex == -1) { // Open the first media item when nothing is open yet.
                    waitingForSeek = true;
                }

                running = true;
                lock.notify();
            }
        }

        public void requestStop() {
            // Ignored while already suspended. It clears playing so the video track stops
            // decoding, pauses, waits 50 ms, saves the open clip and last output time, and asks
            // the loop to release its decoder. The thread keeps running and waits on lock.
            if (suspended) {
                return;
            }

            playing = false;
            requestPause();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }

            savedIndex = currentIndex;
            savedPositionUs = lastOutputUs;
            releaseRequested = true;

            suspended = true;

            synchronized (lock) {
                lock.notify();
            }
        }

        public void requestResume() {
            // Only acts after requestStop. The loop reopens a clip through restartRequested, going
            // to the saved clip and time when one was saved. running stays false, so playback
            // continues only after requestStart.
            if (!suspended) {
                return;
            }

            restartRequested = true;
            suspended = false;

            if (savedIndex != -1) {
                seekToItem(savedIndex, savedPositionUs);
            }

            synchronized (lock) {
                lock.notify();
            }
        }

        private void postError(final int error) {
            // Runs on the handler's thread: releases the whole player, then reports the code to
            // the listener.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    VideoPlayer.this.release();

                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }

        public void requestPause() {
            // Only clears running; the video track still decodes while playing is set.
            if (running) {
                running = false;
            }
        }

        public void setLooping(boolean loop) {
            this.looping = loop;
        }

        public void seekToItem(int index, long timeUs) {
            // Indexes past the last clip are ignored. While suspended the target is only saved for
            // requestResume; otherwise the loop reopens that clip and seeks to timeUs.
            if (index > mediaItems.size() - 1) {
                return;
            }

            synchronized (lock) {
                if (!suspended) {
                    requestedIndex = index;
                    waitingForSeek = true;
                    playing = true;
                    seekTarget = timeUs;
                    lock.notify();
                } else {
                    savedIndex = index;
                    savedPositionUs = timeUs;
                }
            }
        }

        public void seekTo(long timeUs) {
            // Times past the end are ignored, not clamped.
            if (timeUs > getTotalDuration()) {
                return; // Requested time is greater than playback length.
            }

            // Keep the position at least 0.1 s before the end.
            if (timeUs > getTotalDuration() - 100000L) {
                // Example: with a total of 13,000,000, a request for 12,950,000 becomes
                // 12,900,000.
                timeUs = getTotalDuration() - 100000L;
            }

            // Maps the playlist time to a clip and a time inside it by subtracting the full
            // durations of earlier clips. Example: with clips of 5,000,000 and 8,000,000, a time
            // of 7,000,000 gives clip 1 at 2,000,000. The same clip uses an in-clip seek; another
            // clip is reopened.
            int index = 0;
            long time = 0;
            long duration = 0;
            for (int i = 0; i < mediaItems.size(); i++) {
                if (timeUs < duration + mediaItems.get(i).durationUs) {
                    time = timeUs - duration;
                    index = i;
                    break;
                }
                duration += mediaItems.get(i).durationUs;
            }

            synchronized (lock) {
                if (currentIndex != index) { // Seek to different media item
                    requestedIndex = index;
                    waitingForSeek = true;
                } else { // Seek to same media item
                    seekRequested = true;
                }

                seekTarget = time;
                playing = true;

                lock.notify();
            }
        }

        public void addMediaItem(Clip clip, int index) {
            // Pauses, inserts, forgets the open clip and seeks to the first clip at 0, so playback
            // restarts from the start and stays paused until requestStart. The lock is reentrant,
            // so seekToItem can take it again.
            synchronized (lock) {
                requestPause();

                mediaItems.add(index, clip);
                currentIndex = -1;

                seekToItem(0, 0);
            }
        }

        public final void clearMediaItems() {
            // Leaves the list empty with no open clip; the loop then waits on lock until items are
            // added.
            synchronized (lock) {
                requestPause();
                mediaItems.clear();
                currentIndex = -1;
            }
        }

        protected final long getTotalDuration() {
            // Sum of all clip durations; 0 for an empty list.
            long duration = 0;
            for (Clip clip : mediaItems) {
                duration += clip.durationUs;
            }

            return duration;
        }

        private boolean openItem() {
            // Closes the current decoder and picks the clip: requestedIndex, or else the one after
            // currentIndex. It clears the switch flags, opens a decoder for the track, and turns
            // the pending seekTarget into the seek for the first read. It returns false when audio
            // is disabled or opening fails.
            releaseDecoder();

            synchronized (lock) {
                if (mediaItems.size() == 0) {
                    return true;
                }

                if (requestedIndex != -1) {
                    currentIndex = requestedIndex;
                    requestedIndex = -1;
                } else {
                    currentIndex += 1;
                }

                // This wrap is how looping and seekToItem(0, 0) after an insert start again from
                // the first clip.
                if (currentIndex > mediaItems.size() - 1) { // Wrap around to the first clip.
                    currentIndex = 0;
                }

                int idx = currentIndex;

                waitingForSeek = false;
                seekRequested = false;
                decoderStarted = false;

                // The clip counts as open, but no decoder exists for it.
                if (audioDisabled) {
                    return false;
                }

                decoder = new MediaDecoder();
                int result;
                if (trackType == 1) {
                    result = decoder.open(mediaItems.get(currentIndex).path, 1, paused, getSurface());
                } else {
                    result = decoder.open(mediaItems.get(currentIndex).path, 2, false, null);
                }

                // On failure the decoder is released, and the loop then finds no decoder for this
                // clip.
                if (result != 0) {
                    Logger.logError(LOG_TAG, "Failure to initialize decoder.");
                    releaseDecoder();
                    return false;
                } else {
                    if (trackType == 1) {
                        rotation = mediaItems.get(currentIndex).rotation;
                        duration = mediaItems.get(currentIndex).durationUs;
                    }
                }

                sampleInfo = new Decoder.SampleInfo();
                // A target of 0 means no seek, so the clip starts from its first sample without
                // skipping frames.
                if (seekTarget == 0) {
                    seekTarget = -1;
                }

                seekTimeUs = seekTarget;
                targetTimeUs = seekTarget;
                skipCount = 0;
                seekTarget = -1;
                lastPtsUs = -1;
                lastOutputUs = -1;

                // Seek completion is reported as soon as the clip opens, using time 0 when there
                // is no target.
                onSeekComplete(idx, seekTimeUs >= 0 ? seekTimeUs : 0);
            }

            return true;
        }

        private void releaseDecoder() {
            if (decoder != null) {
                try {
                    decoder.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder = null;
            }
        }

        protected void quit() {
            // Wakes an idle loop so it sees quit and exits through onStop and releaseDecoder; a
            // loop that is busy finishes its current pass first.
            synchronized (lock) {
                quit = true;
                lock.notify();
            }
        }
    }
}
