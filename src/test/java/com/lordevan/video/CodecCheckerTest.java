/*
 * Robolectric tests of CodecChecker, MediaUtils.getMediaInfo and MediaDecoder, run against clips
 * registered with MediaDevice and with Robolectric's shadow extractor, retriever and codec. Each
 * test registers its sources by path first, then checks the answers for video, video-less and
 * unregistered paths.
 */
package com.lordevan.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.lordevan.video.decoder.Decoder;
import com.lordevan.video.decoder.MediaDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.Codec.class, MediaDevice.Extractor.class})
public class CodecCheckerTest {

    @Test
    public void canDecodeAnswersFromTheDecoder() {
        MediaDevice.addClip("/sdcard/clip.mp4", 1000, true, (short) 0);
        // Going by the third test, true registers a clip with video and false one without;
        // song.mp4 passes canDecode with 2 but not with 1.
        MediaDevice.addClip("/sdcard/song.mp4", 1000, false, (short) 0);
        // a video track whose decoder ends right after its format: nothing to decode
        MediaDevice.addClip("/sdcard/empty.mp4", 1000, false);
        // Width and height metadata and a 1 s (1,000,000 µs) AVC track with no sample bytes make
        // empty.mp4 a video source with nothing to decode, so its false below comes from decoding.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/empty.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/empty.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/empty.mp4"), format, new byte[0]);

        assertTrue(CodecChecker.canDecode("/sdcard/clip.mp4", 1));
        assertTrue(CodecChecker.canDecode("/sdcard/song.mp4", 2));
        assertFalse(CodecChecker.canDecode("/sdcard/song.mp4", 1));
        assertFalse(CodecChecker.canDecode("/sdcard/empty.mp4", 1));
    }

    @Test
    public void canTranscodeAnswersFromTheDecoderAndTheEncoder() {
        // an AVC encoder that, like a device's, refuses frames over 1920x1088
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // 1280x720 is 921,600 pixels, under 1920 * 1088 = 2,088,960, so it configures;
                // 3840x2160 is 8,294,400, so configure throws and canTranscode answers false.
                if (format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) > 1920 * 1088) {
                    throw new IllegalArgumentException("unsupported size");
                }
            }
        }));
        MediaDevice.addClip("/sdcard/clip.mp4", 1000, true, (short) 0);
        MediaDevice.addClip("/sdcard/song.mp4", 1000, false, (short) 0);

        assertTrue(CodecChecker.canTranscode("/sdcard/clip.mp4", 1280, 720));
        assertFalse(CodecChecker.canTranscode("/sdcard/clip.mp4", 3840, 2160));
        // A supported size does not help a source without video.
        assertFalse(CodecChecker.canTranscode("/sdcard/song.mp4", 1280, 720));
    }

    @Test
    public void mediaInfoTellsWhetherASourceHoldsVideo() {
        MediaDevice.addClip("/sdcard/clip.mp4", 1000, true, (short) 0);
        MediaDevice.addClip("/sdcard/song.mp4", 1000, false, (short) 0);

        assertTrue(MediaUtils.getMediaInfo("/sdcard/clip.mp4").hasVideo);
        assertFalse(MediaUtils.getMediaInfo("/sdcard/song.mp4").hasVideo);
        // A path with no registered clip still yields an info object, reporting no video.
        assertFalse(MediaUtils.getMediaInfo("/sdcard/missing.mp4").hasVideo);
    }

    @Test
    public void decoderOpensEachSourceAfresh() {
        MediaDevice.addClip("/sdcard/clip.mp4", 1000, true);
        // a streamed source's track, which gives no duration
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/stream.mp4"),
                MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[MediaDevice.SAMPLE_SIZE]);
        MediaDecoder decoder = new MediaDecoder();
        Decoder.SampleInfo sample = new Decoder.SampleInfo();

        // Open results: -3 for the missing asset, and 0 for the streamed track despite its missing
        // duration.
        assertEquals(-3, decoder.open("file:///android_asset/missing.mp4", 1, false, null));
        assertEquals(0, decoder.open("/sdcard/stream.mp4", 1, false, null));
        decoder.close();
        // the same decoder reads a clip to its end, then reads it again from the start
        assertEquals(0, decoder.open("/sdcard/clip.mp4", 1, false, null));
        // Reads until readBuffer returns -1 at the end of the clip.
        while (decoder.readBuffer(sample, -1, 0) != -1) { }
        decoder.close();
        assertEquals(0, decoder.open("/sdcard/clip.mp4", 1, false, null));
        // -2 and then 0, rather than -1, show that the end reached before close is not carried
        // into the new open.
        assertEquals(-2, decoder.readBuffer(sample, -1, 0));
        assertEquals(0, decoder.readBuffer(sample, -1, 0));
        decoder.close();
    }
}
