/*
 * Robolectric tests that drive the editor LoadCropMovie_ through its controls and read back the
 * preview player, size estimate, export parameters, notification progress and toasts. Each test
 * opens editors with open, which records their controllers for tearDown and idles the main looper
 * so work posted during setup has run. Helpers tap list dialogs, pick from the expandable size
 * list and drag the trim bar's right handle. Work on the player's and exporter's own threads is
 * awaited with runUntil, which keeps pumping the main looper so results they post back get
 * delivered.
 */
package com.lordevan.videotrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.video.MediaDevice;
import com.lordevan.video.VideoExporter;
import com.lordevan.videotrim.data.VideoListLoader;
import com.lordevan.videotrim.filter.LookupFilter;
import com.lordevan.videotrim.service.EncodingService_;
import com.lordevan.videotrim.util.AppStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The editor on a 1920x1080, 60 s, 10 MB video whose metadata comes from Robolectric's retriever
 * shadow. Robolectric has no GL or codecs: the preview's GL thread never gets a surface, and the
 * exports run the real exporter on MediaDevice's stand-ins for the device's codecs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.Codec.class, MediaDevice.Extractor.class})
public class LoadCropMovieTest {
    // Every editor opens on this path; setUp registers its rotation, and tests that need a
    // playable clip register it with MediaDevice under the same path.
    private static final String PATH = "/sdcard/DCIM/clip.mp4";
    // Every editor opened, so tearDown closes each one even when a test opens two.
    private final List<ActivityController<LoadCropMovie_>> opened = new ArrayList<>();
    // Set only by the save test; it stays null elsewhere and tearDown then skips it.
    private ServiceController<EncodingService_> service;

    @Before
    public void setUp() {
        // Storage starts mounted; exportErrorClosesTheEditorWithItsMessage unmounts it after
        // opening an editor to make the save fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Rotation 0 by default; the first test registers 90 for the same path before opening its
        // second editor.
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    /** Closing the editors ends their players' threads; the service leaves the EventBus. */
    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        for (ActivityController<LoadCropMovie_> controller : opened) {
            // pause, stop and destroy run in the order the activity lifecycle needs, the reverse
            // of setup's create and resume.
            controller.pause().stop().destroy();
        }
    }

    private LoadCropMovie_ open() {
        return open(1920, 1080);
    }

    // Builds the VideoInfo extra the start screen passes: 60,000,000 µs is 60 s and 10 × 1024 ×
    // 1024 bytes shows as 10.0MB, which is where every estimate's "1:00 / 10.0MB" source part
    // comes from.
    private LoadCropMovie_ open(int width, int height) {
        VideoListLoader.VideoInfo info = new VideoListLoader.VideoInfo();
        info.filepath = PATH;
        info.width = width;
        info.height = height;
        info.durationUS = 60000000L;
        info.size = 10L * 1024 * 1024;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadCropMovie_.class).putExtra("video_data", info);
        // setup takes the activity through create to resume; the idle after it runs the
        // main-thread work posted meanwhile before the test reads views.
        ActivityController<LoadCropMovie_> controller = Robolectric.buildActivity(LoadCropMovie_.class, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper without moving its clock forward;
        // delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(LoadCropMovie_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a control that opens a list dialog, then the item. */
    private static void choose(LoadCropMovie_ activity, int id, int item) {
        activity.findViewById(id).performClick();
        // The item index is zero-based in dialog order: the tests use quality item 2 for "High",
        // speed item 5 for "2x" and filter item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Picks a size in the ratio dialog: group rows come before their children. */
    private static void chooseSize(LoadCropMovie_ activity, int group, int child) {
        activity.ratioButton.performClick();
        idle();
        ExpandableListView list = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Flat positions count group rows as well as children, so a packed (group, child) position
        // must be converted before clicking the view at that index.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt takes a visible index, so this relies on the flat position being on screen in
        // an unscrolled list.
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    /** Drags the trim bar's right handle dx pixels. */
    private static void dragRightHandle(LoadCropMovie_ activity, float dx) {
        View handle = activity.trimBar.findViewById(R.id.rightHandle);
        // All three events share one timestamp and start at x = 200, so the handle sees a net move
        // of dx; the tests drag by minus half the strip's width and then assert 30,000 ms of the
        // 60,000 ms clip.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
    }

    /** The part of the decoded frame the preview shows, once the player has read its format. */
    private static List<Object> viewport(LoadCropMovie_ activity) throws InterruptedException {
        // viewportW stays 0 until the player's video thread has read the format, so this polls; if
        // that never happens within 30 s the fields are read as they are and the assertion that
        // follows fails.
        runUntil(() -> (int) ReflectionHelpers.getField(activity.player.videoThread, "viewportW") > 0);
        List<Object> viewport = new ArrayList<>();
        for (String field : new String[]{"viewportX", "viewportY", "viewportW", "viewportH"}) {
            viewport.add(ReflectionHelpers.getField(activity.player.videoThread, field));
        }
        return viewport;
    }

    @Test
    public void opensOnVideoWithPreviewAndEstimate() throws Exception {
        // Registers a 60,000 ms, 1920x1080 clip with the codec and extractor shadows so the player
        // can open the path.
        MediaDevice.addClip(PATH, 60000, 1920, 1080);
        LoadCropMovie_ activity = open();

        assertTrue(activity.player.output instanceof LookupFilter);
        assertSame(activity.playerCallback, activity.player.listener);
        assertNotNull(activity.player.display);
        assertEquals(PATH, activity.player.getVideoClips().get(0).path);
        // The estimate two lines down works out as (8,200,000 + 128,000) bps × 60 s ÷ 8 =
        // 62,460,000 bytes, and 62,460,000 ÷ 1,048,576 ≈ 59.57, shown as 59.6MB.
        assertEquals(60000, activity.trimBar.getMaxTime());
        // The source, then the estimate: the largest size the source reaches, 1920x1080 at quality 4,
        // is 8,200,000 bps plus 128 kbps audio.
        assertEquals("1:00 / 10.0MB -> 1:00 / 59.6MB", text(activity, R.id.sizeInfoText));
        assertEquals("16:9 - 1920x1080", text(activity, R.id.ratio));
        assertEquals("Standard", text(activity, R.id.quality));

        activity.playButton.performClick();
        assertTrue(activity.player.isPlaying());
        activity.playButton.performClick();
        assertFalse(activity.player.isPlaying());
        activity.findViewById(R.id.music).performClick();
        // The music button starts a content picker for a result; request code 1 distinguishes it
        // from the share screen's 2 in the save test.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);

        // The preview shows the whole frame, also of a video stored 1920x1080 and turned by 90.
        assertEquals(Arrays.asList(0, 0, 1920, 1080), viewport(activity));
        // The second editor's retriever then reports a 90° turn; the viewport must still cover the
        // full stored 1920x1080 frame.
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        assertEquals(Arrays.asList(0, 0, 1920, 1080), viewport(open()));
    }

    /** Sizes the source doesn't reach within 10% can't be picked; without a video the editor closes. */
    @Test
    public void ratioDialogOffersOnlyReachableSizes() {
        // A 1216x684 source: child 1 of group 0 is 1280x720, and 1216 is 95% of 1280, inside the
        // 10% margin, so it stays enabled while child 2 is not.
        LoadCropMovie_ activity = open(1216, 684);
        activity.ratioButton.performClick();
        idle();
        ExpandableListView list = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(list.getAdapter().isEnabled(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1))));
        assertFalse(list.getAdapter().isEnabled(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2))));

        // Built without an intent, the editor gets no video_data extra and finishes during setup.
        assertTrue(Robolectric.buildActivity(LoadCropMovie_.class).setup().get().isFinishing());
    }

    @Test
    public void trimRatioQualityAndSpeedChangeTheEstimate() {
        LoadCropMovie_ activity = open();
        // Without the enable_speed preference the speed control is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.speed).getVisibility());

        // Half the strip: 30 s are left.
        int strip = activity.trimBar.findViewById(R.id.timeBarBg).getWidth();
        // Worked estimate: 8,328,000 bps × 30 s ÷ 8 = 31,230,000 bytes ≈ 29.78 MB, shown as
        // 29.8MB.
        dragRightHandle(activity, -strip / 2f);
        assertEquals(30000, activity.trimBar.getRightTrimPosition());
        assertEquals("1:00 / 10.0MB -> 0:30 / 29.8MB", text(activity, R.id.sizeInfoText));

        chooseSize(activity, 0, 1);
        assertEquals("16:9 - 1280x720", text(activity, R.id.ratio));
        // At 1280x720 the rate is 3,600,000 bps; with audio, 3,728,000 × 30 ÷ 8 = 13,980,000 bytes
        // ≈ 13.33 MB, shown as 13.3MB.
        assertEquals(3600000, activity.bitrate);
        assertEquals("1:00 / 10.0MB -> 0:30 / 13.3MB", text(activity, R.id.sizeInfoText));

        choose(activity, R.id.quality, 2);
        assertEquals("High", text(activity, R.id.quality));
        // High raises the rate to 5,500,000 bps: 5,628,000 × 30 ÷ 8 = 21,105,000 bytes ≈ 20.13 MB,
        // shown as 20.1MB.
        assertEquals(5500000, activity.bitrate);
        // The chosen quality is stored in default preferences under video_quality; the next editor
        // reads it back as qualityLevel.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("video_quality", 0));
        assertEquals("1:00 / 10.0MB -> 0:30 / 20.1MB", text(activity, R.id.sizeInfoText));

        // About's switch shows the speed control on the next editor.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enable_speed", true).commit();
        LoadCropMovie_ next = open();
        assertEquals(View.VISIBLE, next.findViewById(R.id.speed).getVisibility());
        assertEquals(6, next.qualityLevel);
        // At 2x the 60 s source plays out in 30 s, which is why the estimate's output length reads
        // 0:30.
        choose(next, R.id.speed, 5);
        assertEquals("2x", text(next, R.id.speed));
        assertEquals("1:00 / 10.0MB -> 0:30 / 44.8MB", text(next, R.id.sizeInfoText));
    }

    /** Runs the main looper beside the exporter's threads, for at most 30 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeps 1 ms between 10 ms steps of the main looper's clock, so background threads get
        // time and their posted results are delivered; it returns when done holds or 30 s of wall
        // time pass, and callers assert afterwards.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void saveExportsTheChoicesWithProgressAndOpensShare() throws Exception {
        MediaDevice.addClip(PATH, 60000, true);
        // Speed must be enabled before the editor opens, since the editor shows the speed control
        // depending on this preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_speed", true).commit();
        // Created but not started; the test reads its foreground notification to see export
        // progress.
        service = Robolectric.buildService(EncodingService_.class).create();
        LoadCropMovie_ activity = open(1280, 720); // the size of MediaDevice's clips
        dragRightHandle(activity, -activity.trimBar.findViewById(R.id.timeBarBg).getWidth() / 2f);
        // Group 2, child 0 is the 640x640 size the export asserts below.
        chooseSize(activity, 2, 0);
        choose(activity, R.id.speed, 5);
        choose(activity, R.id.filter, 1);
        // The preview already draws through the chosen filter.
        assertEquals(15, activity.player.filterId);
        // Scroll the 1:1 window to the middle of the wide frame.
        activity.horizontalScroller.scrollTo(10000, 0);
        // scrollTo(10000) is clamped to the scroller's maximum, so halving the resulting scrollX
        // centres the square window.
        activity.horizontalScroller.scrollTo(activity.horizontalScroller.getScrollX() / 2, 0);
        // Looking at the sizes again and closing the list keeps the crop on that scroller.
        activity.ratioButton.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        activity.findViewById(R.id.save).performClick();
        // The editor keeps the running exporter in encoder and clears it when the export ends,
        // which the wait further down relies on.
        VideoExporter export = activity.encoder;
        assertEquals(640, export.width);
        assertEquals(640, export.height);
        assertEquals(1600000, export.bitRate);
        assertEquals(0L, export.startTimeUs);
        // The half-strip drag leaves 0 to 30,000,000 µs, the 30 s seen in the estimate test.
        assertEquals(30000000L, export.endTimeUs);
        assertEquals(2.0f, export.playbackSpeed, 0f);
        assertTrue(export.output instanceof LookupFilter);
        assertEquals(15, export.filterId);
        // A centred square of the stored frame; right and bottom are inclusive.
        Rect crop = export.cropRect;
        // On the 1280x720 stored frame a centred 720-wide square runs about from left 280 to right
        // 999: width 999 − 280 + 1 = 720 and centre (280 + 999) ÷ 2 = 639, inside the tolerances
        // of 2 and 5.
        assertEquals(0, crop.top);
        assertEquals(719, crop.bottom);
        assertEquals(720, crop.right - crop.left + 1, 2);
        assertEquals(640, (crop.left + crop.right) / 2, 5);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // Right after save, before the exporter's thread has reported, progress is still 0.
        assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // The exporter's thread reports on the main thread.
        runUntil(() -> activity.timeBar.getCurrentPosition() > 0);
        assertTrue(activity.timeBar.getCurrentPosition() > 0);
        shown = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's progress carries the same value as the time bar's position.
        assertEquals(activity.timeBar.getCurrentPosition(), shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // Back during an export asks for confirmation instead of closing, so the editor is not
        // finishing while the dialog shows.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(R.string.croptrim_msg_exit_confirm), shadowOf(confirm).getMessage().toString());
        assertFalse(activity.isFinishing());

        // When the export ends the confirm dialog has been dismissed and the share screen started,
        // with request code 2.
        runUntil(() -> activity.encoder == null);
        assertFalse(confirm.isShowing());
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareMovie_.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(2, share.requestCode);
        File output = new File(share.intent.getStringExtra("video_file"));
        assertEquals(AppStorage.getTempFolder(activity), output.getParent());
        // The exporter wrote to the same temp path that the share screen receives.
        assertEquals(output.getPath(), export.outputPath);
        assertTrue(output.getName().endsWith(".mp4") && output.exists());
        // The service leaves the foreground once the export is done.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void exportErrorClosesTheEditorWithItsMessage() throws Exception {
        MediaDevice.addClip(PATH, 2000, false); // no track to open
        LoadCropMovie_ activity = open();
        activity.findViewById(R.id.save).performClick();
        // Opening a clip with no track fails on the exporter's thread, so the test waits for the
        // editor to finish.
        runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.croptrim_msg_encoding_failure), ShadowToast.getTextOfLatestToast());

        // So does an export that cannot start, here with no storage to write to.
        ShadowToast.reset();
        LoadCropMovie_ next = open();
        // Unmounted only after the editor opened, so the editor itself loads; save then fails
        // before any thread starts, and the editor is already finishing without any wait.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        next.findViewById(R.id.save).performClick();
        assertTrue(next.isFinishing());
        assertEquals(next.getString(R.string.croptrim_msg_encoding_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureSavesTheFrameAsJpeg() {
        LoadCropMovie_ activity = open();

        activity.captureButton.performClick();
        // Capture shows a progress overlay first; it must be cleared again on both the timeout and
        // the save path.
        assertNotNull(activity.contentOverlay);
        // 100 ms later the player asks its GL thread for the frame; with no GL here the read times
        // out, nothing is saved and the progress goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(activity.contentOverlay);

        // What the GL read hands back on a device.
        activity.showProgress();
        activity.saveFrame(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        assertNull(activity.contentOverlay);
        // The saved JPEG's path is the one handed to the media scanner, taken from the shadow's
        // record.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertEquals(AppStorage.getBaseFolder(activity), new File(saved).getParent());
        assertTrue(saved.endsWith(".jpg"));
        assertTrue(new File(saved).length() > 0);
        assertEquals(activity.getString(R.string.croptrim_msg_capture, saved), ShadowToast.getTextOfLatestToast());
    }
}
