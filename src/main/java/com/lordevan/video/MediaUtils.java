package com.lordevan.video;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;
import com.lordevan.video.gfx.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import lombok.SneakyThrows;

public class MediaUtils {

    private static final String TAG = "h";

	@SneakyThrows
	public static long getDuration(String filePath) throws IllegalArgumentException {
		long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean isAsset = false;

        // A path counts as asset-like when it contains either prefix anywhere, not only at its
        // start.
        if (filePath.contains("android.resource://") || filePath.contains("file:///android_asset/")) {
            isAsset = true;
        }

        if (!isAsset)
            try {
                retriever.setDataSource(filePath);
            } catch (IllegalArgumentException e) {
                retriever.release();
                return duration;
            }
        else {
            if (filePath.contains("file:///android_asset/")) {

                if (AppContext.getContext() == null) {
                    Logger.logError(TAG, "Android Context must be set before load file in asset");
                    retriever.release();
                    return duration;
                }

                AssetManager assets = AppContext.getContext().getAssets();
                AssetFileDescriptor fileDescriptor = null;
                try {
                    fileDescriptor = assets.openFd(filePath.replace("file:///android_asset/", ""));
                } catch (IOException e) {
                    e.printStackTrace();
                    retriever.release();
                    return duration;
                }
                // The descriptor's offset and length select the asset's bytes inside the package
                // file, and the descriptor is closed once the retriever has been given it.
                retriever.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();

            } else {
                // Any other asset-like path is parsed as a Uri and read through the stored
                // application context.
                if (AppContext.getContext() == null) {
                    Logger.logError(TAG, "Android Context must be set before load file in asset");
                    retriever.release();
                    return duration;
                }

                Uri videoFileUri = Uri.parse(filePath);
                retriever.setDataSource(AppContext.getContext(), videoFileUri);
            }
        }

        try {
            // extractMetadata returns milliseconds as text; a missing key makes parseLong throw,
            // which is caught and leaves duration at 0.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        retriever.release();

		return duration;
    }
	
	@SneakyThrows
	public static MediaInfo getMediaInfo(String path) {

        MediaInfo mediaInfo = new MediaInfo();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);
            // hasVideo is true only for the exact value yes.
            mediaInfo.hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));

            mediaInfo.durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;

            mediaInfo.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mediaInfo.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mediaInfo.bitRate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            mediaInfo.rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e21) {
            e21.printStackTrace();
        }

        retriever.release();

        // A reported height of 1088 is changed to 1080; every other height passes through
        // unchanged.
        if (mediaInfo.height == 1088)
            mediaInfo.height = 1080;

        return mediaInfo;
	}


	/**
	 * Reads the rotation of the video track in the given file.
	 * Falls back to the media metadata when the file can't be parsed.
	 * @param p media file
	 * @return rotation in degrees, or 0 if it can't be read.
	 */
	@SneakyThrows
	public static int getRotation(String p) {
		try {
			Movie m = MovieCreator.build(new FileDataSourceImpl(new File(p)));
			List<Track> l = m.getTracks();
			for(Track t:l) {
				// Only the first track whose handler is vide is examined; a file without such a
				// track returns 0.
				if (t.getHandler().equals("vide")) {
					TrackMetaData md = t.getTrackMetaData();
					Matrix md_mt = md.getMatrix();
					// ignore the translation so only the rotation is compared
					try {
						// The fields are written by reflection on the parsed matrix object itself;
						// if that fails the error is printed and the comparison below uses the
						// matrix unchanged.
						Class mc = Matrix.class;
						Field mc_fx = mc.getDeclaredField("tx");
						mc_fx.setAccessible(true);
						mc_fx.setDouble(md_mt, 0.0);
						Field mc_fy = mc.getDeclaredField("ty");
						mc_fy.setAccessible(true);
						mc_fy.setDouble(md_mt, 0.0);
					} catch (Exception e) { e.printStackTrace(); }
					// Any matrix other than these three exact rotations, including a mirrored one,
					// yields 0.
					if (md_mt.equals(Matrix.ROTATE_90)) return 90;
					else if (md_mt.equals(Matrix.ROTATE_180)) return 180;
					else if (md_mt.equals(Matrix.ROTATE_270)) return 270;
					else return 0;
				}
			}
			return 0;
		} catch (Exception ef) {
			// Runs only when building or reading the movie threw; a missing or non-numeric
			// rotation key returns 0, and the finally block releases the retriever on both paths.
			String r = null;
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			int ret = 0;
			try {
				mmr.setDataSource(p);
				r = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				ret = Integer.parseInt(r);
			} catch (Exception e) {
				return ret;
			}
			finally {
				mmr.release();
			}
			return ret;
		}
	}

}
