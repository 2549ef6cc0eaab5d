package com.lordevan.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-ins for the device's media hardware where Robolectric's media shadows stop. Codecs pass
 * bytes through (ShadowMediaCodec), so a "decoded" audio track is the PCM seeded here and the
 * "encoded" audio the muxer writes is the PCM the exporter produced.
 */
public final class MediaDevice {
    static final int SAMPLE_SIZE = 512; // ShadowMediaCodec's buffer size: one extractor sample

    /**
     * Seeds a clip at path: its metadata, and a 1280x720 30 fps video track and/or a 44100 Hz
     * audio track whose PCM repeats one frame of the given channel values.
     */
    public static void addClip(String path, long durationMs, boolean video, short... audioFrame) {
        addClip(path, durationMs, video ? 1280 : 0, 720, audioFrame);
    }

    /** As above, with a width x height video track when width is not 0. */
    public static void addClip(String path, long durationMs, int width, int height, short... audioFrame) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        if (width != 0) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[(int) (durationMs * 30 / 1000) * SAMPLE_SIZE]);
        }
        if (audioFrame.length > 0) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, audioFrame.length);
            format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
            ByteBuffer pcm = ByteBuffer.allocate((int) (durationMs * 441 / 10) * audioFrame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.hasRemaining()) {
                for (short s : audioFrame) pcm.putShort(s);
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
        }
    }

    /**
     * A video encoder's input surface; the end of surface input, which the encoder answers with an
     * end-of-stream buffer; and a decoded frame released with render=true arriving on the decoder's
     * output SurfaceTexture.
     */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        private Surface outputSurface;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @Override
        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
            outputSurface = surface;
            super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            SurfaceTexture texture = outputSurface == null ? null : ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
            if (render && texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }

        @Resetter
        public static void clearCodecs() {
            ShadowMediaCodec.clearCodecs();
        }
    }

    /**
     * Sample times: video samples are 1/30 s apart, audio samples as long as the PCM they hold.
     * Seeking stays unshadowed: every clip's only sync frame is its first.
     */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private int lastRead;
        private int samples;
        private long bytes;

        @Override
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            return lastRead = super.readSampleData(buffer, offset);
        }

        @Override
        @Implementation
        protected boolean advance() {
            boolean advanced = super.advance();
            if (advanced) {
                samples++;
                bytes += lastRead;
            }
            return advanced;
        }

        @Implementation
        protected long getSampleTime() {
            MediaFormat format = getTrackFormat(getSampleTrackIndex());
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                return samples * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            return bytes / (2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) * 1000000L
                    / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Resetter
        public static void reset() {
            ShadowMediaExtractor.reset();
        }
    }
}
