/*
 * Drives VideoExporter and MediaEncoder end to end on the shadowed media stack. export() sets up
 * an exporter, starts it and pumps the main looper until the listener reports finish or an error.
 * The exporter tests then check what the listener recorded and decode the output file with
 * writtenPcm(). The MediaEncoder tests build an audio-only or a video encoder and run their steps
 * through finishes() on a separate thread. They then check what the file holds and whether later
 * input is refused.
 */
package com.lordevan.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.lordevan.video.base.TimedWriter;
import com.lordevan.video.encoder.MediaEncoder;
import com.lordevan.videotrim.filter.LookupFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Exports run on Robolectric's media and EGL shadows with MediaDevice's stand-ins. The encoders
 * pass bytes through, and the surface-fed video track gets no samples, so the written file holds
 * exactly the audio PCM the exporter encoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.Codec.class, MediaDevice.Extractor.class})
public class VideoExporterTest {
    // Every progress value reported, in order; the tests check that it never falls.
    private final List<Integer> progress = new ArrayList<>();
    private boolean finished;
    private boolean finishedOnMain;
    // -1 means there has been no onError call yet; export() stops waiting as soon as this changes.
    private int error = -1;
    // The exporter and the encoder tests both write here and read back this same file.
    private final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");

    /**
     * Set up as CropTrimActivity.startEncoding sets it: 2 s clips, one of them trimmed to
     * 0.5..1.5 s (the exporter trims no more than one).
     */
    private void export(float speed, String... paths) throws Exception {
        VideoExporter encoder = new VideoExporter(out.getPath());
        for (String path : paths) {
            Clip clip = new Clip();
            // Matches the 2000 ms that each exporter test seeds with MediaDevice.addClip.
            clip.durationUs = 2000000;
            clip.width = 1280;
            clip.height = 720;
            clip.path = path;
            encoder.addVideoClip(clip);
        }
        // A centre square of the 1280x720 frame, starting (1280 - 720) / 2 = 280 px from the left
        // and ending at pixel 999. It goes to the 720x720 output set below.
        encoder.cropRect = new Rect(280, 0, 999, 719);
        encoder.setSize(720, 720);
        encoder.bitRate = 2000000;
        // In microseconds, 0.5 s to 1.5 s, so one second of output at speed 1.
        encoder.setTrimRange(500 * 1000L, 1500 * 1000L);
        encoder.listener = new TimedWriter.WriterListener() {
            public void onFinished() {
                finished = true;
                // Records whether onFinished arrived on the main looper; the first test asserts
                // that it did.
                finishedOnMain = Looper.myLooper() == Looper.getMainLooper();
            }

            public void onProgress(int p) {
                progress.add(p);
            }

            public void onError(int code, String message) {
                error = code;
            }
        };
        encoder.outputPath = out.getParent();
        // Keeps the audio track, which is all that writtenPcm() can check.
        encoder.setMuted(false);
        encoder.playbackSpeed = speed;
        encoder.frameRate = 30;
        encoder.output = new LookupFilter();
        HashMap<String, String> options = new HashMap<>();
        options.put("intensity", "100");
        // The same filter choice that VideoPlayerTest follows to the renderer.
        encoder.setOutputOptions(LookupFilter.getFilters()[1].filterId, options);
        encoder.start();

        // Runs up to 3000 rounds of 10 ms looper time plus a 5 ms real sleep. The exporter works
        // on its own threads, and only idling the looper delivers the callbacks it posts there. If
        // neither finish nor error arrives, the loop simply ends and the test's assertions fail.
        for (int i = 0; i < 3000 && !finished && error == -1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private short[] writtenPcm() throws Exception {
        // Reads the whole file as 16-bit little-endian samples, the byte order addClip seeds and
        // the codecs pass through unchanged.
        ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[pcm.remaining()];
        pcm.get(samples);
        return samples;
    }

    @Test
    public void exportsTrimmedClipWithItsAudioMixedToMonoAt22050() throws Exception {
        // A stereo clip whose every frame is left 1000, right 3000.
        MediaDevice.addClip("/sdcard/clip.mp4", 2000, true, (short) 1000, (short) 3000);

        export(1.0f, "/sdcard/clip.mp4");

        assertEquals(-1, error);
        assertTrue(finished);
        assertTrue(finishedOnMain);
        // More than five reports, the last at least 90, so progress ran through the export instead
        // of jumping straight to the end.
        assertTrue(progress.size() > 5 && progress.get(progress.size() - 1) >= 90);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // 1 s of stereo 44100 Hz, left 1000 and right 3000, becomes 1 s of mono 22050 Hz at 2000
        short[] pcm = writtenPcm();
        // Allows 400 samples either side of 22050.
        assertEquals(22050, pcm.length, 400);
        for (short s : pcm) {
            assertEquals(2000, s);
        }
    }

    @Test
    public void padsClipWithoutAudioWithSilence() throws Exception {
        // No audio values are given, so the clip gets a video track only.
        MediaDevice.addClip("/sdcard/silent.mp4", 2000, true);

        export(1.0f, "/sdcard/silent.mp4");

        assertTrue(finished);
        // the trimmed second as 40 chunks of 25 ms: 22050 * 2 / 40 bytes each
        short[] pcm = writtenPcm();
        // 22050 * 2 / 40 is 1102.5, which drops to 1102 bytes per chunk. Forty chunks then give
        // 44080 bytes, or 22040 samples, a little short of 22050.
        assertEquals(40 * 1102 / 2, pcm.length);
        for (short s : pcm) {
            assertEquals(0, s);
        }
    }

    @Test
    public void clipThatCannotBeOpenedEndsInError1001() throws Exception {
        // With video off and no audio values, the clip has duration metadata but no tracks.
        MediaDevice.addClip("/sdcard/broken.mp4", 2000, false);

        export(1.0f, "/sdcard/broken.mp4");

        assertEquals(1001, error);
        assertFalse(finished);
        // The failed export leaves no output file behind.
        assertFalse(out.exists());
    }

    /** An encoder for audio alone: 22050 Hz mono AAC into the output file. */
    private MediaEncoder audioOnlyEncoder() throws Exception {
        MediaEncoder encoder = new MediaEncoder();
        encoder.setOutputPath(out.getPath());
        // Sample rate, bit rate and channel count, for the 22050 Hz mono output the exporter tests
        // also expect.
        encoder.configureAudio(22050, 64000, 1);
        encoder.start();
        return encoder;
    }

    /** Runs the steps on an encoder thread, as the exporter does; false if they still run after 2 s. */
    private static boolean finishes(Runnable steps) throws Exception {
        Thread thread = new Thread(steps);
        // A daemon thread, so one still hanging after the 2 s join cannot keep the test JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        thread.join(2000);
        return !thread.isAlive();
    }

    @Test
    public void audioOnlyEncoderCanBeCancelled() throws Exception {
        MediaEncoder encoder = audioOnlyEncoder();

        assertTrue(encoder.cancel());
        // Once cancelled, the encoder refuses further audio and returns false.
        assertFalse(encoder.encodeAudio(new byte[1024], 1024, 0));
    }

    @Test
    public void audioOnlyEncoderWritesItsAudioAndStops() throws Exception {
        MediaEncoder encoder = audioOnlyEncoder();

        assertTrue(finishes(() -> {
            encoder.encodeAudio(new byte[1024], 1024, 0);
            // 1024 bytes of 16-bit mono is 512 samples, and 512 / 22050 s is 23220 us, so each
            // chunk's time follows straight on from the last.
            encoder.encodeAudio(new byte[1024], 1024, 23220);
            encoder.finishAudio();
        }));
        // Both 1024-byte chunks reach the file unchanged, since the codec passes bytes through.
        assertEquals(2048, out.length());
        // After finishAudio the encoder takes no more input, even at the next chunk's time.
        assertFalse(encoder.encodeAudio(new byte[1024], 1024, 46440));
    }

    @Test
    public void finishAudioEndsWhileTheCodecHoldsEveryInputBuffer() throws Exception {
        MediaEncoder encoder = audioOnlyEncoder();

        // ten codec buffers of 512 bytes, all still held after the first drain's format change
        assertTrue(finishes(() -> {
            encoder.encodeAudio(new byte[5120], 5120, 0);
            encoder.finishAudio();
        }));
        // All ten buffers reach the file, so finishAudio waited for them before ending.
        assertEquals(5120, out.length());
    }

    @Test
    public void encoderGoesOnVideoOnlyWhenItsAudioCodecFails() throws Exception {
        // a device whose AAC encoder refuses the format; createByCodecName files it as a decoder
        ShadowMediaCodec.addDecoder("OMX.google.aac.encoder", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Any configure call on this codec fails.
                throw new IllegalArgumentException("unsupported format");
            }
        }));
        MediaEncoder encoder = new MediaEncoder();
        encoder.setOutputPath(out.getPath());
        encoder.configureVideo(720, 720, 30, 2000000, 1);
        // The codec's configure failure surfaces as InvalidParameterException, while the video
        // side configured above stays usable.
        assertThrows(InvalidParameterException.class, () -> encoder.configureAudio(22050, 64000, 1));
        encoder.start();

        assertTrue(finishes(() -> {
            encoder.signalVideoFrame(0);
            // 33333 us is one frame at the 30 fps configured above.
            encoder.signalVideoFrame(33333);
            encoder.finishVideo();
        }));
        // After finishVideo the encoder refuses further frames.
        assertFalse(encoder.signalVideoFrame(66666));
    }

    @Test
    public void halfSpeedExportOfTwoClipsCarriesOnThroughTheSecond() throws Exception {
        MediaDevice.addClip("/sdcard/a.mp4", 2000, true);
        // Two clips with video only.
        MediaDevice.addClip("/sdcard/b.mp4", 2000, true);

        export(0.5f, "/sdcard/a.mp4", "/sdcard/b.mp4");

        // each clip plays 4 s: the second's frames follow the first's, up to the 8 s total
        assertTrue(finished);
        // As in the single-clip test, progress ends at 90 or more and never falls.
        assertTrue(progress.get(progress.size() - 1) >= 90);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
    }
}
