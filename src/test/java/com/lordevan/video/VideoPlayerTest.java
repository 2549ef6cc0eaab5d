/*
 * Drives VideoPlayer the way the editor preview uses it. preview() builds the player with a
 * listener that records positions, error codes and the finishing writer. It then attaches a
 * GLTextureView and brings the view's surface up by calling its listener directly. waitFor() polls
 * that recorded state while idling the main looper. After each test, closeDisplay() releases the
 * player before destroying the surface.
 */
package com.lordevan.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.lordevan.video.base.ClipWriter;
import com.lordevan.video.view.GLTextureView;
import com.lordevan.videotrim.filter.LookupFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The editor's preview: a VideoPlayer on a GLTextureView, decoding through MediaDevice's media
 * stand-ins. Stand-ins for the device's display: the test brings the view's SurfaceTexture up
 * (Robolectric's TextureView never makes one), and the test EGLContext answers the GL thread's
 * EGL10 calls. GLES20 draws nothing here, so frames are followed to the filter's configure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.Codec.class, MediaDevice.Extractor.class})
public class VideoPlayerTest {
    private static final String CLIP = "/sdcard/clip.mp4";

    // Reported positions, in microseconds, as the seek and wait thresholds show.
    private final List<Long> positions = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    // The writer passed to onFinished; it stays null until playback ends.
    private ClipWriter finished;
    private VideoPlayer player;
    private GLTextureView view;
    private SurfaceTexture surface;

    /** The editor's filter, noting each frame's filter type and options after it drew. */
    static class NotingFilter implements VideoOutput {
        final LookupFilter filter = new LookupFilter();
        final List<Object[]> frames = new ArrayList<>();

        public void configure(int framebuffer, int texture, int type, HashMap<String, String> options) {
            filter.configure(framebuffer, texture, type, options);
            // configure runs on the GL thread while the test reads the list, so both sides lock on
            // frames.
            synchronized (frames) {
                // Keeps the options map itself, so the test can check that the very map it passed
                // got here.
                frames.add(new Object[]{type, options});
            }
        }

        public VideoOutput reset() {
            return new NotingFilter();
        }

        public void finish() {
            filter.finish();
        }

        public void setSize(int width, int height) {
            filter.setSize(width, height);
        }
    }

    /** As the editor sets it up, with the view's surface coming up 640x360. */
    private void preview(VideoOutput output) throws Exception {
        player = new VideoPlayer();
        player.output = output;
        player.listener = new ClipWriter.ClipListener() {
            public void onError(int error) {
                errors.add(error);
            }

            public void onPositionChanged(long position) {
                positions.add(position);
            }

            public void onFinished(ClipWriter writer) {
                finished = writer;
            }
        };
        player.addVideoPath(CLIP);
        view = new GLTextureView(RuntimeEnvironment.getApplication(), null);
        player.setDisplay(view);
        surface = new SurfaceTexture(0);
        // 640x360 is the size that captureFrame later reports for the read-back frame.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 1000 rounds of idling the main looper and sleeping 10 ms, and ends early
        // once the condition holds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held in time.
        assertTrue(condition.call());
    }

    private long lastPosition() {
        // Needs at least one reported position; the tests wait for the first one before calling
        // this.
        return positions.get(positions.size() - 1);
    }

    @After
    public void closeDisplay() {
        // player stays null if a test failed before preview(), and then there is nothing to close.
        if (player != null) {
            player.release();
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        }
    }

    @Test
    public void playsPausesCapturesSeeksAndFinishes() throws Exception {
        // A 1 s clip with a silent stereo track.
        MediaDevice.addClip(CLIP, 1000, true, (short) 0, (short) 0);
        preview(new LookupFilter());

        // the first frame shows at 0 before playing
        waitFor(() -> positions.contains(0L));
        player.start();
        assertTrue(player.isPlaying());
        // 300000 us, 0.3 s into the clip.
        waitFor(() -> lastPosition() >= 300000);

        player.pause();
        assertFalse(player.isPlaying());
        // The first sleep lets a frame already in flight land before the count is taken. No new
        // position may then arrive in the 300 ms that follow.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = positions.size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, positions.size());
        // the paused frame read back for capture, at the view's size
        Bitmap frame = player.videoThread.captureFrame();
        assertEquals(640, frame.getWidth());
        assertEquals(360, frame.getHeight());

        // a seek while paused shows the frame at the new time and stays paused
        player.seekTo(800000);
        // Extractor seeking is left unshadowed, and every clip's only sync frame is its first, so
        // the frame shown comes from decoding up to 0.8 s. The next line allows 50 ms past that
        // point, under two frames at 30 fps.
        waitFor(() -> lastPosition() >= 800000);
        assertTrue(lastPosition() < 850000);
        assertFalse(player.isPlaying());

        player.start();
        waitFor(() -> finished != null);
        // The finishing writer reported is the player itself.
        assertSame(player, finished);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void filterChosenInTheEditorReachesTheRenderer() throws Exception {
        MediaDevice.addClip(CLIP, 1000, true, (short) 0, (short) 0);
        NotingFilter filter = new NotingFilter();
        preview(filter);
        // Waits for a first drawn frame, so the options change reaches a filter already in use.
        waitFor(() -> !filter.frames.isEmpty());

        HashMap<String, String> options = new HashMap<>();
        options.put("intensity", "100");
        player.setOutputOptions(LookupFilter.getFilters()[1].filterId, options);

        waitFor(() -> {
            synchronized (filter.frames) {
                Object[] last = filter.frames.get(filter.frames.size() - 1);
                // The filter at index 1 reaches configure as type 15, together with the exact map
                // passed to setOutputOptions.
                return last[0].equals(15) && last[1] == options;
            }
        });
    }

    @Test
    public void clipThatFailsToDecodeReportsAnError() throws Exception {
        MediaDevice.addClip(CLIP, 1000, true, (short) 0, (short) 0);
        // Registers a video/avc decoder that throws on every sample it processes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                throw new IllegalStateException("decode error");
            }
        }));
        preview(new LookupFilter());

        // A decode failure reports 1001, the code VideoExporterTest expects for a clip that cannot
        // be opened.
        waitFor(() -> errors.contains(1001));
    }
}
