/*
 * Lets the user crop, trim, resize and speed-change one video, then exports it with VideoExporter
 * while a VideoPlayer shows the preview. onCreate reads the video from the intent, swaps width and
 * height for 90 or 270 degree rotation, and picks the nearest allowed aspect ratio. layoutPreview
 * fits the crop window into the container and sizes the texture to cover it, and selectResolution
 * then uses the layoutMode it set to pick the output size and bitrate. startEncoding turns the
 * scroll offsets into a source crop rectangle and starts the encoder, whose callbacks report
 * progress and open the share screen when done. The encoder field marks an export in progress, and
 * playback, capture, resume and back handling all check it.
 */
package com.lordevan.videotrim;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lordevan.VideoDiet2.R;
import com.lordevan.video.Clip;
import com.lordevan.video.CodecChecker;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.MediaUtils;
import com.lordevan.video.VideoExporter;
import com.lordevan.video.VideoPlayer;
import com.lordevan.video.base.ClipWriter;
import com.lordevan.video.base.TimedWriter;
import com.lordevan.video.texture.GLDisplay;
import com.lordevan.video.view.GLTextureView;
import com.lordevan.videotrim.data.VideoListLoader;
import com.lordevan.videotrim.model.Size;
import com.lordevan.videotrim.filter.LookupFilter;
import com.lordevan.videotrim.reporting.Bootstrap;
import com.lordevan.videotrim.reporting.TaskQueue;
import com.lordevan.videotrim.util.AppStorage;
import com.lordevan.videotrim.util.DocumentPathResolver;
import com.lordevan.videotrim.util.Formats;
import com.lordevan.videotrim.util.PrefsHelper;
import com.lordevan.videotrim.util.StoreLauncher;
import com.lordevan.videotrim.util.Toaster;
import com.lordevan.videotrim.view.EncodingTimeBar;
import com.lordevan.videotrim.view.TrimTimeBar;
import com.lordevan.videotrim.view.VideoLayout;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The encoder field is non-null from startEncoding until encoding finishes, the activity finishes,
 * or the share screen comes back without RESULT_OK; the click, capture, resume, back and destroy
 * handlers test it to tell editing from exporting.
 */
public class CropTrimActivity extends BaseActivity {

    private static final String TAG = "h";
    String audioPath;
    Button ratioButton;
    /**
     * Crop frame width divided by height, taken from aspectRatios[ratioIndex] in onCreate and
     * applyRatio; layoutPreview sizes the visible window from it.
     */
    float ratioValue;
    GLTextureView textureView;
    VideoExporter encoder;
    ViewGroup container;

    /**
     * 1 when the scaled video fills the preview width and overflows vertically, 2 when it fills
     * the height and overflows horizontally; layoutPreview sets it, and selectResolution and
     * startEncoding branch on it.
     */
    int layoutMode;
    /**
     * Box the preview must fit in; layoutPreview and isChildSelectable divide containerWidth by
     * containerHeight, so both must be set before either runs.
     */
    int containerWidth;
    int containerHeight;

    /**
     * Size of the texture view: the video at sourceAspect, scaled so it covers the whole preview
     * window.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * Size of the visible crop window: the largest box at ratioValue that fits the container.
     */
    int previewWidth;
    int previewHeight;
    VideoListLoader.VideoInfo videoInfo;
    /**
     * Rotation in degrees from the file's metadata; startEncoding handles 0, 90, 180 and 270.
     */
    int rotation;
    /**
     * Displayed source size, so for 90 or 270 degrees these hold the stored height and width
     * swapped.
     */
    int sourceWidth;
    int sourceHeight;
    /**
     * Output bitrate in bits per second; estimateFileSize and sendTrimmingEvent divide by 8 to get
     * bytes.
     */
    int bitrate;

    TrimTimeBar trimBar;
    VideoLayout videoLayout;
    HorizontalScrollView horizontalScroller;
    ScrollView verticalScroller;
    VideoPlayer player;
    ImageView playButton;
    EncodingTimeBar timeBar;
    TextView infoTextRight;
    ImageView musicButton;
    ImageView captureButton;
    TextView infoTextLeft;
    Button qualityButton;
    TextView sizeInfoText;

    View bottomBar;
    private String outputPath;
    /**
     * Output size chosen by selectResolution; updateRatioLabel, updateBitrate and startEncoding
     * read it, so it must be set before any of them runs.
     */
    Resolution targetResolution;
    private AlertDialog exitDialog;
    /**
     * Shared index into aspectRatios, the resolutionOptions rows and the ratio label switch, all
     * of which use the same order.
     */
    int ratioIndex;
    AlertDialog loadingDialog;
    /**
     * Bitrate per pixel; onCreate caps it at 6, updateQualityLabel names 6 and 4, and any other
     * value shows as low.
     */
    int qualityLevel;
    WindowManager windowManager;

    /**
     * Starts true, and onCreate then allows all five ratios (indices 0 to 4); when false only 4:3,
     * 1:1 and 3:4 (1 to 3) are offered.
     */
    private boolean preferPortrait = true;
    private int maxRatioIndex;
    private int minRatioIndex;
    /**
     * True between onResume and onPause; encodingCallback.onFinished posts a notification only
     * when it is false.
     */
    private boolean resumed = false;

    /**
     * Displayed width over height, after the rotation swap in onCreate.
     */
    private float sourceAspect;
    /**
     * Rows match aspectRatios; onCreate points this at resolutionTable, which selectResolution and
     * ResolutionAdapter then read.
     */
    Resolution[][] resolutionOptions;
    /**
     * There is one row per aspectRatios entry, each in ascending size. selectResolution takes the
     * largest entry the source reaches, and entry 0 is the fallback that is always selectable.
     */
    private static Resolution[][] resolutionTable = {
            new Resolution[]{new Resolution(640, 360), new Resolution(1280, 720), new Resolution(1920, 1080)},
            new Resolution[]{new Resolution(640, 480), new Resolution(720, 540), new Resolution(1280, 960), new Resolution(1440, 1080)},
            new Resolution[]{new Resolution(640, 640), new Resolution(720, 720), new Resolution(1080, 1080)},
            new Resolution[]{new Resolution(480, 640), new Resolution(720, 960), new Resolution(960, 1280), new Resolution(1080, 1440)},
            new Resolution[]{new Resolution(360, 640), new Resolution(720, 1280), new Resolution(1080, 1920)}
    };
    /**
     * Playback speed multipliers parsed with Float.valueOf; output durations divide by them, so
     * speed 2 halves the length and speed 0.5 doubles it.
     */
    static String[] speedOptions = new String[]{
            "0.25", "0.5", "0.75", "1", "1.5", "2", "3", "4"
    };

    /**
     * Index 3 is "1", normal speed.
     */
    int speedIndex = 3;

    /**
     * 0 means no filter; any other value indexes LookupFilter.getFilters() in startEncoding.
     */
    int filterIndex = 0;
    /**
     * Extra rotation handed to the encoder, reduced modulo 360.
     */
    int orientationOffset = 0;
    /**
     * Trim bar positions are milliseconds; each handler pauses playback and multiplies by 1000
     * because the player seeks in microseconds.
     */
    TrimTimeBar.TrimBarMotionListener trimListener = new TrimTimeBar.TrimBarMotionListener() {

        @Override
        public final void onLeftHandleMoved(TrimTimeBar trimTimeBar) {
            if (player != null) {
                player.pause();
                // Moving the left handle shows the new first frame, and the size label changes
                // because the trim duration changed.
                trimBar.setPosition(trimTimeBar.getLeftTrimPosition());
                player.seekTo(trimTimeBar.getLeftTrimPosition() * 1000L);
                updateSizeLabel();
            }
        }

        @Override
        public final void onMovieHandleMoved(TrimTimeBar trimTimeBar) {
            if (player != null) {
                player.pause();
                trimBar.setPosition(trimTimeBar.getLeftTrimPosition());
                player.seekTo(trimTimeBar.getLeftTrimPosition() * 1000L);
            }
        }

        @Override
        public final void onRightHandleMoved(TrimTimeBar trimTimeBar) {
            if (player != null) {
                player.pause();
                // The right handle previews the last frame kept rather than the start.
                trimBar.setPosition(trimTimeBar.getRightTrimPosition());
                player.seekTo(trimTimeBar.getRightTrimPosition() * 1000L);
                updateSizeLabel();
            }
        }
    };
    private boolean muted = false;
    /**
     * Forces a redraw of the texture on each touch and returns false, so the event still reaches
     * the other handlers such as the scroll views.
     */
    View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            textureView.invalidate();
            return false;
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            // Playback is locked while an export runs, because startEncoding suspended the player.
            if (encoder != null) {
                return;
            }

            if (player == null) {
                return;
            }

            if (player.isPlaying() == true) {
                player.pause();
            } else {
                player.start();
            }
        }
    };

    /**
     * Keeps playback inside the trim window: the player reports microseconds, and the trim bar
     * follows them in milliseconds.
     */
    ClipWriter.ClipListener playerCallback = new ClipWriter.ClipListener() {

        @Override
        public final void onPositionChanged(long position) {
            // Position reports while paused are ignored, so a seek made by a trim handle is not
            // overridden here.
            if (player.isPlaying() == false) {
                return;
            }
            // Microseconds to milliseconds: 12,345,678 becomes 12345, in the trim bar's unit.
            position = (int) (position / 1000L);

            trimBar.setPosition(position);
            // Passing the right trim point stops playback and rewinds to the left point; landing
            // before the left point jumps forward and keeps playing.
            if (position > trimBar.getRightTrimPosition()) {

                player.pause();
                player.seekTo(trimBar.getLeftTrimPosition() * 1000L);
                trimBar.setPosition(trimBar.getLeftTrimPosition());
            } else if (position < trimBar.getLeftTrimPosition()) {
                player.seekTo(trimBar.getLeftTrimPosition() * 1000L);
                trimBar.setPosition(trimBar.getLeftTrimPosition());
            }
        }

        @Override
        public final void onError(int code) {
            // The player is released and nulled so the click, capture and resume handlers, which
            // all test for null, skip it before the activity finishes.
            player.release();
            player = null;

            Toaster.showLongToast(R.string.croptrim_msg_not_supported_media);
            String msg = "Player Error : " + String.valueOf(code);
            TaskQueue.drainAll();
            finish();
        }

        // At the end of the stream the player is paused and put back at the left trim point, ready
        // to play the selection again.
        @Override
        public final void onFinished(ClipWriter clipWriter) {
            clipWriter.pause();
            clipWriter.seekTo(trimBar.getLeftTrimPosition() * 1000L);
            trimBar.setPosition(trimBar.getLeftTrimPosition());
        }
    };
    /**
     * Receives the export's progress, completion and failure; these are the only places that end
     * an export without the user cancelling it.
     */
    private TimedWriter.WriterListener encodingCallback = new TimedWriter.WriterListener() {

        @Override
        public final void onProgress(int progress) {
            // Progress is on the 0 to 100 scale that startEncoding set with setMaxTime(100), and
            // it is also saved to preferences.
            timeBar.setPosition(progress);
            PrefsHelper.saveVideoProgress(getApplicationContext(), progress);
            EventBus.getDefault().post(new Size(3, progress));
        }

        @Override
        public final void onFinished() {
            // Dismisses any open exit confirmation, clears the saved video info, and opens
            // ShareMovie_ with request code 2, whose result onActivityResult handles.
            EventBus.getDefault().post(new Size(2, 0));
            sendTrimmingEvent();
            if (exitDialog != null) {
                exitDialog.dismiss();
            }
            PrefsHelper.clearVideoInfo(getApplicationContext());
            Intent intent = new Intent(CropTrimActivity.this, ShareMovie_.class);
            intent.putExtra("video_file", outputPath);
            startActivityForResult(intent, 2);
            // Undoes the keep-screen-on flag that startEncoding added.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            TaskQueue.drainAll();
            // notify the user when encoding finished while the activity was in the background
            if (!resumed) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setSmallIcon(R.drawable.app_icon)
                        .setTicker(getString(R.string.service_encoding_complete))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.service_encoding_complete)).setAutoCancel(true);
                Intent launchIntent = StoreLauncher.getLaunchIntent(CropTrimActivity.this, getPackageName());
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1001, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1010, builder.build());
            }
            // Cleared last so that, once done, the back button and playback controls behave as
            // they do in editing mode again.
            encoder = null;
        }

        @Override
        public final void onError(int code, String message) {
            EventBus.getDefault().post(new Size(2, 0));
            String msg = "Maker Error : " + String.valueOf(code);
            TaskQueue.drainAll();
            if (code != 1002 && code != 1003) {
                new EncodingException(code, message);
            } else {
                new EncodingSetupException(code, message);
            }
            TaskQueue.processAll();
            PrefsHelper.clearVideoInfo(getApplicationContext());
            // The toast and finish happen only if the activity is not already finishing;
            // preferences are cleared either way.
            if (!isFinishing()) {
                Toaster.showLongToast(R.string.croptrim_msg_encoding_failure);
                finish();
            }
        }
    };
    /**
     * Width over height from widest to tallest; the row order of resolutionTable and both label
     * switches follow this order.
     */
    static final float[] aspectRatios = new float[]{
            16.0f / 9.0f, 4.0f / 3.0f, 1.0f, 3.0f / 4.0f, 9.0f / 16.0f
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the video data parcel nothing can be shown, so the activity closes at once.
        videoInfo = getIntent().getParcelableExtra("video_data");
        if (videoInfo == null) {
            finish();
            return;
        }

        // Defaults to 4 (standard) and is capped at 6; values below 4 are not raised.
        qualityLevel = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("video_quality", 4);
        if (qualityLevel > 6) {
            qualityLevel = 6;
        }

        if (preferPortrait == true) {
            minRatioIndex = 0;
            maxRatioIndex = 4;
        } else {
            minRatioIndex = 1;
            maxRatioIndex = 3;
        }

        resolutionOptions = resolutionTable;
        rotation = MediaUtils.getRotation(videoInfo.filepath);
        videoInfo.orientation = rotation;
        // Example: a 1920x1080 file stored with rotation 90 gives sourceWidth 1080, sourceHeight
        // 1920 and sourceAspect 0.5625.
        if (rotation == 90 || rotation == 270) {
            sourceAspect = (float) videoInfo.height / videoInfo.width;
            sourceWidth = videoInfo.height;
            sourceHeight = videoInfo.width;
        } else {
            sourceAspect = (float) videoInfo.width / videoInfo.height;
            sourceWidth = videoInfo.width;
            sourceHeight = videoInfo.height;
        }

        // Nearest allowed ratio wins, and on a tie the earlier index stays because the test is
        // strict. Example: 720x480 (1.5) differs by 0.278 from 16:9 and 0.167 from 4:3, so index 1
        // is chosen.
        float minRatioDiff = 100.0f;
        for (int i = minRatioIndex; i <= maxRatioIndex; ++i) {
            float diff = Math.abs(sourceAspect - aspectRatios[i]);
            if (diff < minRatioDiff) {
                minRatioDiff = diff;
                ratioIndex = i;
            }
        }

        // If no ratio came within 100 (for example when the aspect is NaN), ratioIndex keeps its
        // default of 0, which this moves into the allowed range.
        if (ratioIndex < minRatioIndex || ratioIndex > maxRatioIndex) {
            ratioIndex = minRatioIndex;
        }
        ratioValue = aspectRatios[ratioIndex];
    }

    /**
     * Two steps: fit the crop window into the container at ratioValue, then scale the video to
     * cover that window. Example: container 1080x1500 at 16:9 gives a 1080x607 window, and a
     * 1080x1920 source becomes 1080x1920 in mode 1, leaving 1313 pixels to scroll vertically.
     */
    void layoutPreview(boolean layout) {
        float containerRatio;

        containerRatio = (float) containerWidth / containerHeight;
        // A container wider than the ratio is limited by height; otherwise the window takes the
        // full width.
        if (containerRatio > ratioValue) {
            previewWidth = (int) (containerHeight * ratioValue);
            previewHeight = containerHeight;

            horizontalScroller.getLayoutParams().width = previewWidth;
            horizontalScroller.getLayoutParams().height = previewHeight;
            verticalScroller.getLayoutParams().width = previewWidth;
            verticalScroller.getLayoutParams().height = previewHeight;
        } else {
            previewWidth = containerWidth;
            previewHeight = (int) (containerWidth * (1.0f / ratioValue));

            horizontalScroller.getLayoutParams().width = previewWidth;
            horizontalScroller.getLayoutParams().height = previewHeight;
            verticalScroller.getLayoutParams().width = previewWidth;
            verticalScroller.getLayoutParams().height = previewHeight;
        }

        // In mode 2 the inner vertical scroller grows to the full video size so the outer
        // horizontal scroller can pan across it; in mode 1 it keeps the window size and scrolls
        // the texture vertically.
        if (sourceAspect > (float) previewWidth / previewHeight) {
            scaledHeight = previewHeight;
            scaledWidth = (int) (previewHeight * sourceAspect);
            verticalScroller.getLayoutParams().width = scaledWidth;
            verticalScroller.getLayoutParams().height = scaledHeight;
            textureView.getLayoutParams().width = scaledWidth;
            textureView.getLayoutParams().height = scaledHeight;
            layoutMode = 2;
        } else {
            scaledWidth = previewWidth;
            scaledHeight = (int) (previewWidth * (1.0f / sourceAspect));
            textureView.getLayoutParams().width = scaledWidth;
            textureView.getLayoutParams().height = scaledHeight;
            layoutMode = 1;
        }

        // The four views are asked to lay out again only when layout is true; applyRatio passes
        // true.
        if (layout == true) {
            verticalScroller.requestLayout();
            horizontalScroller.requestLayout();
            textureView.requestLayout();
            videoLayout.requestLayout();
        }
    }

    /**
     * Only levels 6 and 4 have their own labels; every other level reads as low.
     */
    final void updateQualityLabel() {
        if (qualityLevel == 6) {
            qualityButton.setText(R.string.quality_high);
        } else if (qualityLevel == 4) {
            qualityButton.setText(R.string.quality_standard);
        } else {
            qualityButton.setText(R.string.quality_low);
        }
    }

    /**
     * Produces labels such as "16:9 - 1920x1080", so targetResolution must already be set.
     */
    final void updateRatioLabel() {
        StringBuilder sb;

        sb = new StringBuilder();
        switch (ratioIndex) {
            case 0:
                sb.append("16:9");
                break;
            case 1:
                sb.append("4:3");
                break;
            case 2:
                sb.append("1:1");
                break;
            case 3:
                sb.append("3:4");
                break;
            case 4:
                sb.append("9:16");
                break;
        }

        sb.append(" - ");
        sb.append(String.format("%dx%d", targetResolution.width, targetResolution.height));
        ratioButton.setText(sb.toString());
    }

    final void updateSizeLabel() {
        float speed;
        long fastTotalDuration;

        // Output duration is the trim length in milliseconds times 1000 (microseconds, like
        // durationUS) divided by speed: 60000 ms at speed 2 gives 30,000,000 us.
        speed = Float.valueOf(speedOptions[speedIndex]);

        fastTotalDuration = (long) (trimBar.getTrimDuration() * 1000L / speed);

        sizeInfoText.setText(String.format("%s / %.1fMB -> %s / %.1fMB"
                , Formats.formatDuration(videoInfo.durationUS)
                , videoInfo.size / 1024.0f / 1024.0f
                , Formats.formatDuration(fastTotalDuration)
                , estimateFileSize() / 1024.0f / 1024.0f));
    }

    /**
     * Bytes for audio and video together. Example: a 30 s trim at speed 1 with bitrate 3,600,000
     * gives 480,000 + 13,500,000 = 13,980,000 bytes, about 13.3 MB.
     */
    final long estimateFileSize() {
        float speed = Float.valueOf(speedOptions[speedIndex]);

        // audio is estimated at 128 kbps, video at the selected bitrate
        return (long) (trimBar.getTrimDuration() / 1000.0f / speed * 128000.0f / 8.0f
                + bitrate * (trimBar.getTrimDuration() / 1000.0f / speed) / 8.0f);
    }

    /**
     * Builds the crop rectangle from the scroll position, hides the editing controls, suspends the
     * player and configures and starts the exporter; any failure toasts and finishes the activity.
     */
    final void startEncoding() {
        int cropLeft;
        int cropRight;
        int cropTop;
        int cropBottom;
        int sw;
        int sh;

        int ox = 0;
        int oy = 0;
        float scaleX;
        float scaleY;
        // Mode 1 scrolls the inner vertical scroller and mode 2 the outer horizontal one, so the
        // offset is read from the scroller that actually moved.
        if (layoutMode == 1) {
            ox = verticalScroller.getScrollX();
            oy = verticalScroller.getScrollY();
        } else {
            ox = horizontalScroller.getScrollX();
            oy = horizontalScroller.getScrollY();
        }

        // map the visible preview window back onto the unrotated source frame
        int tmp;
        switch (rotation) {
            case 0:
                scaleX = (float) previewWidth / scaledWidth;
                scaleY = (float) previewHeight / scaledHeight;

                sw = scaledWidth;
                sh = scaledHeight;
                break;
            case 90:
                // For 90 degrees the x offset is measured from the other edge, then x and y and
                // both scales swap, because the source frame is stored turned relative to the
                // display.
                ox = scaledWidth - (ox + previewWidth);
                scaleX = (float) previewHeight / scaledHeight;
                scaleY = (float) previewWidth / scaledWidth;

                sw = scaledHeight;
                sh = scaledWidth;
                tmp = ox;
                ox = oy;
                oy = tmp;
                break;
            case 180:
                // For 180 degrees both offsets are measured from the opposite edges, and the axes
                // stay as they are.
                ox = scaledWidth - ox - previewWidth;
                oy = scaledHeight - oy - previewHeight;
                scaleX = (float) previewWidth / scaledWidth;
                scaleY = (float) previewHeight / scaledHeight;

                sw = scaledWidth;
                sh = scaledHeight;
                break;
            case 270:
                // For 270 degrees the y offset is mirrored before x and y swap.
                oy = scaledHeight - oy - previewHeight;
                scaleX = (float) previewHeight / scaledHeight;
                scaleY = (float) previewWidth / scaledWidth;

                sw = scaledHeight;
                sh = scaledWidth;
                tmp = ox;
                ox = oy;
                oy = tmp;
                break;
            default:
                ox = oy = 0;
                scaleX = scaleY = 0.0f;
                sw = sh = 0;
                break;
        }

        // Offsets and scales are fractions of the scaled video applied to the stored size.
        // Example: a 1920x1080 source at 1:1 with a 1080x1080 window and ox 420 gives scaleX
        // 0.5625, left 420, right 1500, top 0, bottom 1080.
        cropLeft = (int) (videoInfo.width * ((float) ox / sw));
        cropRight = (int) (videoInfo.width * scaleX) + cropLeft;
        cropTop = (int) (videoInfo.height * ((float) oy / sh));
        cropBottom = (int) (videoInfo.height * scaleY) + cropTop;
        String.format("Crop : %d, %d, %d, %d", cropLeft, cropTop, cropRight, cropBottom);

        Rect cropRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);

        // Editing controls fade out during the export; onActivityResult sets them back to full
        // alpha when the share screen returns without RESULT_OK.
        trimBar.animate().alpha(0.0f).setDuration(500);
        playButton.animate().alpha(0.0f).setDuration(500);
        musicButton.animate().alpha(0.0f).setDuration(500);
        qualityButton.animate().alpha(0.0f).setDuration(500);
        captureButton.animate().alpha(0.0f).setDuration(500);
        ratioButton.animate().alpha(0.0f).setDuration(500);
        sizeInfoText.animate().alpha(0.0f).setDuration(500);
        infoTextLeft.animate().alpha(0.0f).setDuration(500);
        infoTextRight.animate().alpha(0.0f).setDuration(500);
        bottomBar.animate().alpha(0.0f).setDuration(500);

        // The trim bar is locked and the time bar becomes a 0 to 100 progress bar for onProgress.
        trimBar.setTrimBarActivated(false);
        timeBar.setMaxTime(100);
        timeBar.setPosition(0);

        // Tapping the preview no longer toggles playback; onActivityResult puts playClickListener
        // back.
        textureView.setOnClickListener(null);
        // The mute state is read from the player before it is suspended and is then passed on to
        // the encoder.
        muted = player.muted;
        player.suspend();

        outputPath = AppStorage.getTempFolder(getApplicationContext()) + "/" + (System.currentTimeMillis() / 1000) + ".mp4";
        encoder = new VideoExporter(outputPath);
        try {
            encoder.addVideoClip(videoClip());
        } catch (InvalidVideoException e) {
            Toaster.showLongToast(R.string.croptrim_msg_not_supported_media);
            TaskQueue.processAll();
            finish();
            return;
        }

        // A picked soundtrack is added only when audioPath holds a non-empty path.
        if ((audioPath != null) && (audioPath.equals("") != true)) {
            try {
                encoder.addAudioPath(audioPath);
            } catch (InvalidVideoException e) {
                Toaster.showLongToast(R.string.croptrim_msg_not_supported_media);
                TaskQueue.processAll();
                finish();
                return;
            }
        }

        // Right and bottom become the last pixel inside the crop, one less than the Rect bounds:
        // 420..1500 becomes 420..1499.
        encoder.cropRect = new Rect(cropRect.left, cropRect.top,
                cropRect.left + (cropRect.right - cropRect.left) - 1,
                cropRect.top + (cropRect.bottom - cropRect.top) - 1);
        encoder.setSize(targetResolution.width, targetResolution.height);
        encoder.bitRate = bitrate;
        encoder.setTrimRange(trimBar.getLeftTrimPosition() * 1000L, trimBar.getRightTrimPosition() * 1000L);
        encoder.listener = encodingCallback;
        encoder.outputPath = outputPath;
        encoder.setMuted(muted);

        encoder.orientationOffset = orientationOffset % 360;
        // Switches to a software decoder only when the file cannot be transcoded at the target
        // size and a software AVC decoder exists.
        if ((CodecChecker.canTranscode(videoInfo.filepath, targetResolution.width, targetResolution.height) == false) &&
                (CodecChecker.hasSoftwareAvcDecoder() == true)) {
            encoder.useSoftwareDecoder = true;
        }
        encoder.playbackSpeed = Float.valueOf(speedOptions[speedIndex]);
        encoder.frameRate = 30;
        // A filter choice is reported and applied through LookupFilter at intensity 100; without
        // one only "Original" is reported.
        if (filterIndex != 0) {
            Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("FilterType", LookupFilter.getFilters()[filterIndex].name);
            Bootstrap.sendWithExtras("Filter", extra);

            encoder.output = new LookupFilter();
            HashMap<String, String> options = new HashMap<String, String>();
            options.put("intensity", "100");
            encoder.setOutputOptions(LookupFilter.getFilters()[filterIndex].filterId, options);
        } else {
            Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("FilterType", "Original");
            Bootstrap.sendWithExtras("Filter", extra);
        }
        String.format("Start Encoding - Duration : %d, from : %d, to : %d", trimBar.getMaxTime(),
                trimBar.getLeftTrimPosition(), trimBar.getRightTrimPosition());
        TaskQueue.drainAll();
        String.format("Encoding Info - Size : %dx%d, Bitrate : %d", targetResolution.width, targetResolution.height, bitrate);
        TaskQueue.drainAll();

        // Saved progress is reset before start so a stale value from an earlier export is not
        // read.
        PrefsHelper.saveVideoProgress(getApplicationContext(), 0);
        try {
            encoder.start();
        } catch (Exception e) {
            Toaster.showLongToast(R.string.croptrim_msg_encoding_failure);
            TaskQueue.processAll();
            finish();
            return;
        }

        // The output size is stored as "WxH" for the rest of the app; finish removes it again.
        Context applicationContext = getApplicationContext();
        String resolution = String.format("%dx%d", targetResolution.width, targetResolution.height);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
        editor.putString("encoding_resolution", resolution);
        editor.commit();
        // Cleared again in onFinished.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().post(new Size(1, 0));
    }

    /**
     * The clip of videoInfo, for the preview and the export.
     */
    final Clip videoClip() {
        Clip clip = new Clip();
        clip.durationUs = videoInfo.durationUS;
        clip.width = videoInfo.width;
        clip.height = videoInfo.height;
        clip.rotation = videoInfo.orientation;
        clip.path = videoInfo.filepath;
        return clip;
    }

    @Override
    public void onResume() {
        super.onResume();
        TaskQueue.drainAll();

        resumed = true;
        if (player != null && encoder == null) {
            if (player.videoThread != null) {
                player.videoThread.requestResume();
            }
            List<GLDisplay> renderers = player.subDisplays;
            synchronized (renderers) {
                for (GLDisplay renderer : renderers) {
                    renderer.onResume();
                }
            }
            if (player.display != null) {
                player.display.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskQueue.drainAll();
        resumed = false;
        if (player != null) {
            player.suspend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.release();
        }
        if (encoder != null) {
            encoder.cancel();
        }

        EventBus.getDefault().post(new Size(2, 0));
        TaskQueue.drainAll();
    }

    @Override
    public void finish() {
        try {
            if (encoder != null) {
                encoder.cancel();
                TaskQueue.drainAll();
            }
        } catch (Exception e) {
            TaskQueue.processAll();
        }

        encoder = null;
        PrefsHelper.clearVideoInfo(getApplicationContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences.contains("encoding_resolution")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("encoding_resolution");
            editor.commit();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (encoder != null) {
            if (exitDialog != null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.common_notice).setMessage(R.string.croptrim_msg_exit_confirm)
                    .setPositiveButton(R.string.common_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.common_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            exitDialog = builder.create();
            exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitDialog = null;
                }
            });
            exitDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Does nothing while exporting or without a player; otherwise it pauses, shows progress and
     * grabs the frame from the video thread 100 ms later.
     */
    final void captureFrame() {
        if ((encoder != null) || (player == null)) {
            return;
        }

        player.pause();
        showProgress();
        captureButton.postDelayed(new Runnable() {

            @Override
            public final void run() {
                Bitmap bitmap = player.videoThread != null ? player.videoThread.captureFrame() : null;
                saveFrame(bitmap);
            }
        }, 100);

        Bootstrap.send("capture");
    }

    /**
     * Writes the frame as a JPEG at quality 100, named by the current time in milliseconds, in the
     * app's base folder; the path becomes null if writing fails.
     */
    void saveFrame(Bitmap capture) {
        if (capture != null) {
            String filepath = AppStorage.getBaseFolder(getApplicationContext()) + "/" + System.currentTimeMillis() + ".jpg";
            try {
                FileOutputStream stream = new FileOutputStream(filepath);
                capture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                capture.recycle();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                filepath = null;
            }
            onFrameSaved(filepath);
        }
        onFrameSaved(null);
    }

    /**
     * Hides the capture progress and, for a saved file, shows its path and asks the media scanner
     * to index it.
     */
    void onFrameSaved(final String filepath) {
        hideProgress();
        if (filepath != null) {
            Toaster.showLongMessage(getString(R.string.croptrim_msg_capture, filepath));
            MediaScannerConnection.scanFile(CropTrimActivity.this, new String[]{filepath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public final void onScanCompleted(String path, Uri uri) {
                            Log.i(TAG, "Media File scanned - " + String.valueOf(path));
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String audio = null;
        // Request 1 returns a picked audio file; request 2 returns from the share screen opened by
        // encodingCallback.onFinished.
        switch (requestCode) {
            case 1: // audio picked

                if (resultCode != RESULT_OK) {
                    return;
                }

                // The path is tried three ways in turn: the document resolver on KitKat and later,
                // then a content query, and finally the raw URI string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    audio = DocumentPathResolver.resolvePath(this, data.getData());
                }
                if (audio == null) {
                    audio = Formats.getRealPathFromUri(this, data.getData());
                }
                if (audio == null) {
                    audio = data.getDataString();
                }

                if (audio == null) {
                    Toaster.showShortToast(R.string.load_music_fail);
                    return;
                }

                // Audio the codec checker rejects is refused, and audioPath is left as it was.
                if (CodecChecker.canDecode(audio, 2) == false) {
                    Toaster.showShortToast(R.string.croptrim_msg_not_supported_media);
                    return;
                }
                audioPath = audio;
                // The music button shows as selected once a track is accepted, and startEncoding
                // will add it.
                if (player != null) {
                    musicButton.setSelected(true);
                    return;
                }
                break;
            case 2: // returned from the share screen
                // RESULT_OK closes the editor; any other result restores the controls, the trim
                // bar and the preview click so the user can edit and export again.
                if (resultCode == RESULT_OK) {
                    finish();
                } else {
                    trimBar.setAlpha(1.0f);
                    playButton.setAlpha(1.0f);
                    musicButton.setAlpha(1.0f);
                    qualityButton.setAlpha(1.0f);
                    captureButton.setAlpha(1.0f);
                    ratioButton.setAlpha(1.0f);
                    sizeInfoText.setAlpha(1.0f);
                    infoTextLeft.setAlpha(1.0f);
                    infoTextRight.setAlpha(1.0f);
                    bottomBar.setAlpha(1.0f);

                    trimBar.setTrimBarActivated(true);
                    textureView.setOnClickListener(playClickListener);
                    encoder = null;
                }
                break;
        }
    }

    void selectResolution() {
        // Uses the layoutMode that layoutPreview set, so layoutPreview must run first.
        Resolution[] options = resolutionOptions[ratioIndex];
        Resolution selected = null;
        // Walks from the largest entry down, so the largest size the source reaches is taken.
        if (layoutMode == 1) {
            for (int i = options.length - 1; i >= 0; i--) {
                Resolution option = options[i];
                // A 10% shortfall is allowed. Example: a source 1000 wide in mode 1 at 9:16 passes
                // 1080*0.9 = 972, so 1080x1920 is chosen; one 900 wide falls to 720x1280.
                if (sourceWidth >= option.width * 0.9f) {
                    selected = option;
                    break;
                }
            }
        } else {
            for (int i = options.length - 1; i >= 0; i--) {
                Resolution option = options[i];
                if (sourceHeight >= option.height * 0.9f) {
                    selected = option;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = options[0];
        }
        targetResolution = selected;
        // pixels * quality, rounded down to a multiple of 100000
        bitrate = targetResolution.width * targetResolution.height * qualityLevel
                - targetResolution.width * targetResolution.height * qualityLevel % 100000;
        updateRatioLabel();
        updateSizeLabel();
        new StringBuilder("Selected Resolution : ").append(selected.width).append("x").append(selected.height);
    }

    /**
     * Reports source and target resolution, duration, size and quality; the target size counts
     * video bitrate only, with 0.05 added before truncation.
     */
    private void sendTrimmingEvent() {
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("Ori_Video_Resolution", String.format("%dx%d", sourceWidth, sourceHeight));
        extra.put("Ori_Video_Duration", Formats.durationRange(videoInfo.durationUS));
        extra.put("Ori_Video_Size", Formats.sizeRange(videoInfo.size));
        extra.put("Target_Video_Resolution", String.format("%dx%d", targetResolution.width, targetResolution.height));
        extra.put("Target_Video_Duration", Formats.durationRange(trimBar.getTrimDuration() * 1000L));
        extra.put("Target_Video_Size",
                Formats.sizeRange((long) (bitrate * (trimBar.getTrimDuration() / 1000.0f) / 8.0f + 0.05f)));
        extra.put("Target_Video_Quality", "" + qualityLevel);
        Bootstrap.sendWithExtras("Trimming", extra);
    }

    /**
     * Only re-lays out the preview for the new ratio; targetResolution and bitrate are left as
     * they were.
     */
    void applyRatio() {
        ratioValue = aspectRatios[ratioIndex];
        layoutPreview(true);
    }

    /**
     * Same formula as selectResolution, for a new qualityLevel at an unchanged resolution.
     */
    void updateBitrate() {
        bitrate = targetResolution.width * targetResolution.height * qualityLevel
                - targetResolution.width * targetResolution.height * qualityLevel % 100000;
    }

    /**
     * Groups are the aspect ratio rows of resolutionOptions and children are their sizes; getChild
     * and getGroup return null and every id is 0.
     */
    final class ResolutionAdapter extends BaseExpandableListAdapter {

        @Override
        public final Object getChild(int groupPosition, int positionChild) {
            return null;
        }

        @Override
        public final long getChildId(int groupPosition, int positionChild) {
            return 0L;
        }

        @Override
        public final View getChildView(int groupPosition, int positionChild, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView textView;

            // New TextViews are built with 15 dp padding and text; recycled views are reused as
            // they are and only given new text and colour.
            if (convertView == null) {
                textView = new TextView(CropTrimActivity.this);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            } else {
                textView = (TextView) convertView;
            }

            textView.setText(resolutionOptions[groupPosition][positionChild].toString());
            // Sizes that isChildSelectable rejects are drawn in half-transparent white.
            if (isChildSelectable(groupPosition, positionChild) == true) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(0x80FFFFFF);
            }

            return textView;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return resolutionOptions[groupPosition].length;
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public final int getGroupCount() {
            return resolutionOptions.length;
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return 0L;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView textView;

            if (convertView == null) {
                textView = new TextView(CropTrimActivity.this);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                int paddingTB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                textView.setPadding(padding, paddingTB, padding, paddingTB);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                // The header gets an empty click listener, so the header view takes the click
                // itself.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                    }
                });
                textView.setBackgroundColor(0xFFFFFFFF);
                textView.setTextColor(Color.BLACK);
            } else {
                textView = (TextView) convertView;
            }

            // Header labels follow the aspectRatios order; a group index outside 0 to 4 keeps the
            // recycled view's old text.
            switch (groupPosition) {
                case 0:
                    textView.setText("16:9" + " " + getString(R.string.common_ratio));
                    break;
                case 1:
                    textView.setText("4:3" + " " + getString(R.string.common_ratio));
                    break;
                case 2:
                    textView.setText("1:1" + " " + getString(R.string.common_ratio));
                    break;
                case 3:
                    textView.setText("3:4" + " " + getString(R.string.common_ratio));
                    break;
                case 4:
                    textView.setText("9:16" + " " + getString(R.string.common_ratio));
                    break;
            }
            return textView;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        /**
         * Entry 0 is always selectable. Larger entries repeat the layoutPreview and
         * selectResolution test for this group's ratio, in a local layoutMode, so the activity's
         * layoutMode stays that of the preview shown.
         */
        @Override
        public final boolean isChildSelectable(int groupPosition, int positionChild) {
            Resolution option;
            float ratio;
            float containerRatio;
            int boxWidth, boxHeight;
            int layoutMode;

            option = resolutionOptions[groupPosition][positionChild];
            ratio = aspectRatios[groupPosition];

            if (positionChild == 0) {
                return true;
            }

            containerRatio = (float) containerWidth / containerHeight;
            if (containerRatio > ratio) {
                boxWidth = (int) (containerHeight * ratio);
                boxHeight = containerHeight;
            } else {
                boxWidth = containerWidth;
                boxHeight = (int) (containerWidth * (1.0f / ratio));
            }

            if (sourceAspect > (float) boxWidth / boxHeight) {
                layoutMode = 2;
            } else {
                layoutMode = 1;
            }

            if (layoutMode == 1) {
                if (sourceWidth >= option.width * 0.9f) {
                    return true;
                }
            } else {
                if (sourceHeight >= option.height * 0.9f) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Mutable output size whose toString gives "WxH", the form shown in the resolution list.
     */
    static final class Resolution {
        public int width;
        public int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public final String toString() {
            return width + "x" + height;
        }
    }
}
