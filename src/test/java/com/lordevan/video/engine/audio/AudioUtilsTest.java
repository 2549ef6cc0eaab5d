/*
 * Checks AudioUtils' channel and volume helpers and AudioResampler on 16-bit little-endian PCM.
 * pcm() builds such buffers from int samples, each cut to a short.
 */
package com.lordevan.video.engine.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioUtilsTest {

    private static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    @Test
    public void remixesSixteenBitLittleEndianPcm() {
        byte[] stereo = new byte[8];
        AudioUtils.monoToStereo(pcm(1, -300), stereo);
        // Each mono sample is written twice, once for left and once for right.
        assertArrayEquals(pcm(1, 1, -300, -300), stereo);

        // two frames of six channels: the first two channels go left and right
        byte[] left = new byte[4];
        byte[] right = new byte[4];
        // Channel 0 of each frame goes left and channel 1 goes right; channels 2 to 5 are dropped.
        AudioUtils.splitChannels(pcm(10, 20, 30, 40, 50, 60, 11, 21, 31, 41, 51, 61), 6, left, right);
        assertArrayEquals(pcm(10, 11), left);
        assertArrayEquals(pcm(20, 21), right);

        short[] mixed = new short[2];
        AudioUtils.mixShorts(new short[]{1000, -32768}, new short[]{3000, -32768}, mixed);
        // Mixing averages the two sources: (1000 + 3000) / 2 = 2000, and two samples of -32768
        // give -32768 without overflow.
        assertArrayEquals(new short[]{2000, -32768}, mixed);

        byte[] interleaved = new byte[8];
        AudioUtils.interleave(interleaved, pcm(1, 2), pcm(-1, -2), 4);
        assertArrayEquals(pcm(1, -1, 2, -2), interleaved);

        AudioUtils.splitStereo(pcm(5, 6, 7, 8), left, right);
        assertArrayEquals(pcm(5, 7), left);
        assertArrayEquals(pcm(6, 8), right);

        byte[] loud = pcm(1000, -1000, 30000, -30000);
        AudioUtils.applyVolume(loud, 0.25f);
        // A quarter scales these values exactly.
        assertArrayEquals(pcm(250, -250, 7500, -7500), loud);
        AudioUtils.applyVolume(loud, 8f);
        // 7500 * 8 = 60000 clamps to 32767, and -60000 clamps to -32768.
        assertArrayEquals(pcm(2000, -2000, 32767, -32768), loud);
    }

    @Test
    public void resamplesAcrossChunksWithoutGaps() {
        // 8000 to 16000 Hz: each sample, then the midpoint to the next; a chunk's last sample waits
        // for the next chunk to interpolate against
        AudioResampler up = new AudioResampler();
        assertArrayEquals(pcm(0, 50, 100, 150), up.resample(pcm(0, 100, 200), 8000, 16000));
        // The 200 held back from the first chunk comes out first, interpolated toward 300; 400 in
        // turn waits for the next chunk.
        assertArrayEquals(pcm(200, 250, 300, 350), up.resample(pcm(300, 400), 8000, 16000));

        // 44100 to 22050 Hz keeps every second sample, in step across a chunk of odd length
        AudioResampler down = new AudioResampler();
        int[] ramp = new int[441];
        // 441 samples rising by 10, split after 201 so that the second chunk starts at an odd
        // index.
        for (int i = 0; i < ramp.length; i++) ramp[i] = i * 10;
        byte[] first = down.resample(pcm(Arrays.copyOf(ramp, 201)), 44100, 22050);
        byte[] rest = down.resample(pcm(Arrays.copyOfRange(ramp, 201, 441)), 44100, 22050);
        ByteBuffer all = ByteBuffer.allocate(first.length + rest.length).put(first).put(rest);
        all.flip();
        all.order(ByteOrder.LITTLE_ENDIAN);
        // 441 input samples halve to 220, and output sample i is input 2i, value 20 * i, straight
        // across the chunk boundary.
        assertEquals(220, all.remaining() / 2);
        for (int i = 0; all.remaining() > 0; i++) {
            assertEquals(i * 20, all.getShort());
        }
    }
}
