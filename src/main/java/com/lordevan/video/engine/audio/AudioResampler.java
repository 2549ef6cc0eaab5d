package com.lordevan.video.engine.audio;

/**
 * Changes the sample rate of one channel of 16-bit little-endian PCM by linear interpolation.
 * One resampler serves one stream at fixed rates: the position between samples and the last
 * sample carry over from one chunk to the next, so chunks join without gaps.
 */
public final class AudioResampler {
    // Read position in units of 1/toRate input samples, from the current chunk's first sample;
    // -toRate is the previous chunk's last sample.
    private long position = 0;
    private int lastSample = 0;

    public byte[] resample(byte[] pcm, int fromRate, int toRate) {
        int count = pcm.length / 2;
        long end = (long) (count - 1) * toRate;
        int outCount = position >= end ? 0 : (int) ((end - position + fromRate - 1) / fromRate);
        byte[] out = new byte[outCount * 2];

        for (int o = 0; o < outCount; o++, position += fromRate) {
            int index = (int) Math.floorDiv(position, (long) toRate);
            long frac = Math.floorMod(position, (long) toRate);
            int s0 = index < 0 ? lastSample : sampleAt(pcm, index);
            int s1 = sampleAt(pcm, index + 1);
            int value = (int) Math.round(s0 + (double) (s1 - s0) * frac / toRate);
            out[o * 2] = (byte) value;
            out[o * 2 + 1] = (byte) (value >> 8);
        }

        if (count > 0) {
            position -= (long) count * toRate;
            lastSample = sampleAt(pcm, count - 1);
        }
        return out;
    }

    private static int sampleAt(byte[] pcm, int index) {
        return (short) ((pcm[index * 2] & 0xff) | (pcm[index * 2 + 1] << 8));
    }
}
