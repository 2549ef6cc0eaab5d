package com.lordevan.video.engine.audio;

/**
 * Remixing of 16-bit little-endian PCM. Sizes are in bytes unless the arrays hold shorts.
 */
public final class AudioUtils {

    /**
     * Writes each mono sample twice, left then right; stereo must be twice as long as mono.
     */
    public static void monoToStereo(byte[] mono, byte[] stereo) {
        for (int i = 0, o = 0; i + 1 < mono.length; i += 2, o += 4) {
            stereo[o] = stereo[o + 2] = mono[i];
            stereo[o + 1] = stereo[o + 3] = mono[i + 1];
        }
    }

    /**
     * Takes the first two channels of interleaved frames of channelCount samples: channel 0 to
     * left, channel 1 to right. Each side gets data.length / channelCount bytes.
     */
    public static void splitChannels(byte[] data, int channelCount, byte[] left, byte[] right) {
        int frameSize = channelCount * 2;
        for (int i = 0, o = 0; i + frameSize <= data.length; i += frameSize, o += 2) {
            left[o] = data[i];
            left[o + 1] = data[i + 1];
            right[o] = data[i + 2];
            right[o + 1] = data[i + 3];
        }
    }

    /**
     * Averages two channels into one.
     */
    public static void mixShorts(short[] left, short[] right, short[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((left[i] + right[i]) / 2);
        }
    }

    /**
     * Interleaves length bytes of each channel into out (2 * length bytes), left sample first.
     */
    public static void interleave(byte[] out, byte[] left, byte[] right, int length) {
        for (int i = 0, o = 0; i + 1 < length; i += 2, o += 4) {
            out[o] = left[i];
            out[o + 1] = left[i + 1];
            out[o + 2] = right[i];
            out[o + 3] = right[i + 1];
        }
    }

    /**
     * Splits interleaved stereo into its two channels, half of data.length each.
     */
    public static void splitStereo(byte[] data, byte[] left, byte[] right) {
        splitChannels(data, 2, left, right);
    }

    /**
     * Scales every sample in place by volume, clamped to the 16-bit range.
     */
    public static void applyVolume(byte[] data, float volume) {
        for (int i = 0; i + 1 < data.length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * volume)));
            data[i] = (byte) scaled;
            data[i + 1] = (byte) (scaled >> 8);
        }
    }
}
