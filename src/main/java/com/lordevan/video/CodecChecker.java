/*
 * Probes whether the device can handle a media file by opening a real decoder on it and pulling a
 * buffer, and whether an encoder accepts a given output size. Each probe builds a 480x480
 * FrameRenderer only to supply a surface to the decoder's open call. canDecode and canTranscode
 * share the same open-then-read sequence, where an open result of -3 or a thrown open means
 * failure and a read result of -2 earns one retry. hasSoftwareAvcDecoder scans the codec list once
 * and keeps its answer in a static field.
 */
package com.lordevan.video;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.lordevan.video.decoder.Decoder;
import com.lordevan.video.decoder.MediaDecoder;
import com.lordevan.video.encoder.Encoder;
import com.lordevan.video.encoder.MediaEncoder;
import com.lordevan.video.texture.FrameRenderer;

public class CodecChecker {

    private static final String TAG = "i";


    /**
     * For track type 1 it first rejects files whose metadata reports zero duration, width or
     * height; other track types skip that check. After a successful open it returns false only
     * when the read throws or when a retry after -2 returns -1, so a first read of -1 still counts
     * as success.
     */
    public static boolean canDecode(String srcPath, int trackType) {
    	
    	// track 1 must have a duration and a frame size
    	if (trackType == 1) {
    		MediaInfo info = MediaUtils.getMediaInfo(srcPath);
    		if (info.durationUs == 0 || info.width == 0 || info.height == 0)
    			return false;
    	}

        Decoder decoder = new MediaDecoder();
        FrameRenderer renderer = new FrameRenderer(480, 480, true);
        // Preset to -3 so that an open which throws leaves the failure value in place.
        int error = -3;
        try {
            error = decoder.open(srcPath, trackType, false, renderer.surface);
        } catch (Exception e) { }
        // The renderer is released right after open, whether open worked or not, so the reads
        // below run with it already released.
        renderer.release();
        boolean success = (error != -3);
        if (!success) {
            try {
                decoder.close();
            } catch (Exception e) { }
            return false;
        }

        Decoder.SampleInfo sampleInfo = new Decoder.SampleInfo();


        int result;
        try {
            result = decoder.readBuffer(sampleInfo, -1, 0);
            // read a second time only when the first read returned -2
            if (result == -2) {
                result = decoder.readBuffer(sampleInfo, -1, 0);
                if (result == -1) {
                    decoder.close();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failed to read, decoder can't pull data
            try {
                decoder.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }


        try {
            decoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Null until the first call of hasSoftwareAvcDecoder; from then on it holds that call's answer
     * for the rest of the process.
     */
    private static Boolean avcDecoderCache;
    
	@SuppressLint("NewApi")
	public static boolean hasSoftwareAvcDecoder() {
		if (avcDecoderCache != null) return avcDecoderCache;
		// Set to false before scanning so that a scan which finds nothing is remembered too; a
		// match overwrites it with true through the assignment inside the return.
		avcDecoderCache = false;
		// Before API 21 codecs are enumerated by index with the static MediaCodecList methods;
		// from 21 on the REGULAR_CODECS list is used.
		if (Build.VERSION.SDK_INT < 21) {
			int numCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < numCodecs; i++) {
			    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
	
			    String[] types = codecInfo.getSupportedTypes();
			    // On this path an entry matches only when it lists video/avc and has exactly the
			    // codec name compared below.
			    for (String type : types)
					if (type.equals("video/avc") && codecInfo.getName().equals("OMX.SEC.avc.sw.dec"))
						return avcDecoderCache = true;
			}
		} else {
			@SuppressWarnings("deprecation")
			MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
			// On this path the codec name alone decides; the inner loop runs once per supported
			// type but does not look at the type.
			for (MediaCodecInfo codecInfo : codecs)
				for (int j = 0, n = codecInfo.getSupportedTypes().length; j < n; j++)
				    if (codecInfo.getName().equals("OMX.SEC.avc.sw.dec"))
						return avcDecoderCache = true;
		}
		return false;
	}


    /**
     * Runs the same track 1 open and read probe as canDecode, then tries to configure a video
     * encoder at width x height, 30 frames per second, bit rate 1000000 and the final argument 1.
     * Failures are recorded in supported instead of returning early, so the read and the final
     * close below still run.
     */
    public static boolean canTranscode(String srcPath, int width, int height) {
        Decoder decoder = new MediaDecoder();
        boolean supported = true;
        FrameRenderer renderer = new FrameRenderer(480, 480, true);
        // Checks track 1; a -3 open result marks the source unsupported, and so does an open that
        // throws.
        int result = -3;
        try {
            result = decoder.open(srcPath, 1, false, renderer.surface);
        } catch (Exception e) { }
        renderer.release();
        if (result == -3) {
            decoder.close();
            supported = false;
        }

        Decoder.SampleInfo sampleInfo = new Decoder.SampleInfo();


        try {
            result = decoder.readBuffer(sampleInfo, -1, 0);
            // read a second time only when the first read returned -2
            if (result == -2) {
                result = decoder.readBuffer(sampleInfo, -1, 0);
                if (result == -1) {
                    decoder.close();
                    supported = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failed to read, decoder can't pull data
            supported = false;
        }


        // The encoder is tried only when the decoder checks passed, and cancel is called whether
        // or not configureVideo threw.
        if (supported) {
            Encoder encoder = new MediaEncoder();
            try {
                encoder.configureVideo(width, height, 30, 1000000, 1);
            } catch (Exception e) {
                e.printStackTrace();
                supported = false;
            }
            try {
                encoder.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            decoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supported;
    }
}
