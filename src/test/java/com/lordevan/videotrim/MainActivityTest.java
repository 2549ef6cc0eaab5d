/*
 * Robolectric tests of the start screen's video list, its row actions and the About screen. Each
 * test seeds videos with video, which writes a small file, adds a DeviceMediaStore row and
 * registers container metadata, then start builds MainActivity and waitForGroups polls until the
 * background load has delivered the day groups. Helpers open a cell's more menu, press dialog
 * buttons and pop started intents from the application. Tests check grouping and cell text,
 * release of metadata retrievers, reload on broadcast, the empty state, tap and long-press
 * handling, sharing and playing through FileProvider URIs, KakaoTalk, delete, rename and About.
 */
package com.lordevan.videotrim;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.data.VideoListLoader.VideoInfo;
import com.lordevan.videotrim.util.AppStorage;
import com.lordevan.videotrim.view.VideoListItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen, its list actions and About. The device stands in as: DeviceMediaStore for the
 * MediaStore, small files under Robolectric's external storage for the videos, their container
 * metadata through ShadowMediaMetadataRetriever (and ShadowMediaExtractor/ShadowMediaCodec where
 * the editor's decode check reads a frame), a tall screen so a whole test list is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {
    /**
     * A new provider is registered in setUp for each test, so rows never carry over between tests.
     */
    private DeviceMediaStore store;
    /**
     * The external storage directory for this test; video writes its files under DCIM here.
     */
    private File storage;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // Registered under MediaStore.AUTHORITY, so content resolver calls to the media authority
        // reach this provider.
        store = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        clearFileProviderRoots();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, while every test gets a new
     * external storage directory: clear it before and after so no test sees another's root.
     */
    @After
    public void clearFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A video file and its MediaStore row, modified on March {day} 2024 at {hour}:00 local time. */
    private String video(String name, int day, int hour, long size, int width, int height, int rotation) throws IOException {
        // The file holds 16 zero bytes; the size shown in the list comes from the store row, not
        // from the file's length.
        File file = new File(storage, "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        // Local time converted to seconds, the unit of the store's date columns: day 5, hour 11
        // becomes 2024-03-05 11:00 in the test's time zone, which sets both the day group and the
        // newest-first order.
        store.add(file.getPath(), size, new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0).getTimeInMillis() / 1000);
        // 125,000 ms is two minutes five seconds, shown as "2:05".
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        return file.getPath();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.videoList);
    }

    /** Lets the background load run until the list holds {groups} days, then lays the list out. */
    private void waitForGroups(int groups) throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 s; sleeping gives the background load time to run and
        // idle delivers what it posted, and the assert after the loop reports a count that never
        // arrived.
        for (int i = 0; i < 500 && list.getExpandableListAdapter().getGroupCount() != groups; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(groups, list.getExpandableListAdapter().getGroupCount());
        // One more idle lays out the rows created by the last adapter change before tests read
        // children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoListItemView row(int index) {
        // The list's children alternate day headers, which are plain TextViews, with
        // VideoListItemView rows, so index 0 is always a header and only row indexes may be passed
        // here.
        return (VideoListItemView) list.getChildAt(index);
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private void more(View cell, int itemId) {
        cell.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns false when no item with that id was found to perform,
        // which fails the test at once.
        assertTrue(popup.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Pops the next started intent, or returns null when none is left, so each intent is seen
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Robolectric's retriever, counting those not yet released. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so it carries over between tests; the test using it sets it to 0 before any
         * video is added.
         */
        static final AtomicInteger unreleased = new AtomicInteger();

        @Implementation
        protected void __constructor__() {
            // Each constructed retriever adds one and each release takes one away, so 0 after a
            // load means every retriever made was released.
            unreleased.incrementAndGet();
        }

        @Implementation
        protected void release() {
            unreleased.decrementAndGet();
        }
    }

    @Test
    @Config(shadows = Retriever.class)
    public void startListsVideosByDayNewestFirstTwoToARow() throws Exception {
        Retriever.unreleased.set(0);
        // Seeds day 5 at 11:00, 10:00 and 9:00 and day 4 at 12:00. Rows hold two cells, so day 5
        // fills one row with b and a and leaves c alone with an invisible right cell. a is stored
        // 1920x1080 turned 90°, so it shows as 1080x1920. Sizes 3,145,728 and 1,572,864 are 3 ×
        // 1,048,576 and 1.5 × 1,048,576, shown as 3.0MB and 1.5MB.
        video("a.mp4", 5, 10, 1572864, 1920, 1080, 90);
        video("b.mp4", 5, 11, 3145728, 1280, 720, 0);
        video("c.mp4", 5, 9, 1048576, 640, 480, 0);
        video("d.mp4", 4, 12, 1048576, 640, 480, 0);
        start();
        waitForGroups(2);

        // Children: day, (b a), (c), day, (d).
        assertEquals("2024-03-05", ((TextView) list.getChildAt(0)).getText());
        View b = row(1).leftItem;
        assertEquals("/DCIM/b.mp4", text(b, R.id.filename));
        assertEquals("2:05", text(b, R.id.duration));
        assertEquals("3.0MB", text(b, R.id.size));
        assertEquals("1280x720", text(b, R.id.resolution));
        assertEquals("/DCIM/a.mp4", text(row(1).rightItem, R.id.filename));
        assertEquals("1080x1920", text(row(1).rightItem, R.id.resolution));
        assertEquals("1.5MB", text(row(1).rightItem, R.id.size));
        assertEquals("/DCIM/c.mp4", text(row(2).leftItem, R.id.filename));
        assertEquals(View.INVISIBLE, row(2).rightItem.getVisibility());
        assertEquals("2024-03-04", ((TextView) list.getChildAt(3)).getText());
        assertEquals("/DCIM/d.mp4", text(row(4).leftItem, R.id.filename));
        assertEquals(View.GONE, activity.findViewById(R.id.noVideo).getVisibility());
        // Each row's retriever is released; the MediaStore has no thumbnail to give, and the
        // failed one leaves no file to be taken for a cached thumbnail later.
        assertEquals(0, Retriever.unreleased.get());
        assertFalse(new File(AppStorage.getTempFolder(activity), "1").exists());

        // The share screen's "action_reload" after a save reloads the list: read in the
        // background, delivered on the main thread.
        List<Boolean> onMainThread = new ArrayList<>();
        list.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // Cleared so the assertion below reflects only the reload's own row read.
        store.rowReader = null;
        video("e.mp4", 6, 8, 1048576, 640, 480, 0);
        activity.sendBroadcast(new Intent("action_reload"));
        waitForGroups(3);
        assertNotEquals(Looper.getMainLooper().getThread(), store.rowReader);
        // The adapter may notify more than once during a reload; every notification must arrive on
        // the main thread.
        assertTrue(onMainThread.size() >= 2);
        assertFalse(onMainThread.contains(false));
        assertEquals("2024-03-06", ((TextView) list.getChildAt(0)).getText());
        assertEquals("/DCIM/e.mp4", text(row(1).leftItem, R.id.filename));
    }

    @Test
    public void startWithoutVideosShowsNoVideoText() {
        start();
        View noVideo = activity.findViewById(R.id.noVideo);
        assertEquals(View.GONE, noVideo.getVisibility());
        // The empty state appears only after the clock moves on; a plain idle would leave it GONE.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, noVideo.getVisibility());
        assertEquals("No videos on this device", ((TextView) noVideo).getText());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void tapOpensEditorOrRefusesAndLongPressOffersActions() throws Exception {
        String good = video("good.mp4", 5, 12, 1048576, 640, 480, 0);
        video("clip.ts", 5, 11, 1048576, 640, 480, 0);
        // Width and height 0 and no extractor track registered for this file.
        video("broken.mp4", 5, 10, 1048576, 0, 0, 0);
        // The decode check reads one frame of the good video's track through the device codec.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        format.setLong(MediaFormat.KEY_DURATION, 125000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(good), format, new byte[64]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        start();
        waitForGroups(1);

        // Row 1 holds good.mp4 (12:00) and clip.ts (11:00); row 2 holds broken.mp4 (10:00).
        row(1).leftItem.performClick();
        Intent intent = nextStarted();
        assertEquals(LoadCropMovie_.class.getName(), intent.getComponent().getClassName());
        assertEquals(good, ((VideoInfo) intent.getParcelableExtra("video_data")).filepath);

        // A .ts file and one the device cannot decode are refused.
        row(1).rightItem.performClick();
        assertEquals("This media is not supported", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(2).leftItem.performClick();
        assertEquals("This media is not supported", ShadowToast.getTextOfLatestToast());
        // Neither refused tap started an editor.
        assertNull(nextStarted());

        row(1).leftItem.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(good, shadowOf(dialog).getMessage());
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Share", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The long-press dialog's neutral button plays the video.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // A file: URI would throw on Android 7+; the viewer gets the FileProvider's, to read.
        assertEquals(FileProvider.getUriForFile(activity, "com.lordevan.VideoDiet2.fileprovider", new File(good)), play.getData());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("video/*", play.getType());
    }

    @Test
    @Config(qualifiers = "ko-rKR-h800dp")
    public void moreMenuSharesPlaysAndAsksBeforeLargeKakaoTalkShares() throws Exception {
        // 21 × 1024 × 1024 bytes, large enough that sending to KakaoTalk asks first.
        video("big.mp4", 5, 12, 21 * 1024 * 1024, 640, 480, 0);
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // Installing a package with KakaoTalk's name, together with the Korean qualifier above,
        // makes the Kakao item visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kakao);
        start();
        waitForGroups(1);
        View cell = row(1).leftItem;

        more(cell, R.id.actionShare);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The plain share names no package, so any app that handles ACTION_SEND can take it.
        assertNull(share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lordevan.VideoDiet2.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/DCIM/big.mp4"));

        more(cell, R.id.actionPlay);
        assertEquals(stream, nextStarted().getData());

        more(cell, R.id.actionKakao);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionKakao).isVisible());
        // Nothing starts until the size warning is confirmed with the positive button.
        assertNull(nextStarted());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.send_kakao_limit), shadowOf(ask).getMessage());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent toKakao = nextStarted();
        assertEquals("com.kakao.talk", toKakao.getPackage());
        assertEquals(stream, toKakao.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void moreMenuDeletesAfterConfirmAndRenamesUnlessTheNameExists() throws Exception {
        String a = video("a.mp4", 5, 12, 1048576, 640, 480, 0);
        String b = video("b.mp4", 5, 11, 1048576, 640, 480, 0);
        String gone = video("gone.mp4", 4, 11, 1048576, 640, 480, 0);
        start();
        waitForGroups(2);
        // KakaoTalk is offered only in Korean with the app installed.
        row(1).leftItem.findViewById(R.id.more).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionKakao).isVisible());
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 3 is the day-4 group's first row: children are header, (a b), header, (gone).
        more(row(3).leftItem, R.id.actionDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete " + gone + "?", shadowOf(confirm).getMessage());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(gone).exists());
        // Delete removes the file, its store row through the provider, and the now empty day group
        // from the list.
        assertEquals(2, store.rows.size());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // Renaming onto an existing name is refused; another name moves the file and its row.
        more(row(1).leftItem, R.id.actionRename);
        rename("b");
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(a).exists());
        more(row(1).leftItem, R.id.actionRename);
        rename("beach");
        assertFalse(new File(a).exists());
        assertTrue(new File(storage, "DCIM/beach.mp4").exists());
        assertEquals(1, store.rows.size());
        // Rename removes a's row through delete and asks for a scan of the new path by broadcast;
        // nothing here adds a row for the new file, so only b is left in the store while the cell
        // already shows the new name.
        assertEquals(b, store.rows.get(0)[1]);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(storage, "DCIM/beach.mp4")), scan.getData());
        assertEquals("/DCIM/beach.mp4", text(row(1).leftItem, R.id.filename));
    }

    private void rename(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view frame, android.R.id.custom, holds the name field as its first
        // child.
        EditText edit = (EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        edit.setText(name);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aboutShowsVersionSendsFeedbackRatesAndTenthIconTapFlipsSpeed() {
        start();
        activity.findViewById(R.id.about).performClick();
        Intent open = nextStarted();
        assertEquals(AboutActivity_.class.getName(), open.getComponent().getClassName());
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class, open).setup().get();
        // "1.0" is the app's version name as Robolectric reports it; the feedback mail body
        // carries the same value.
        assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.feedback).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("[VideoDiet]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Ver : 1.0"));

        about.findViewById(R.id.rate).performClick();
        assertEquals(Uri.parse("market://details?id=com.lordevan.VideoDiet2"), nextStarted().getData());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about);
        View icon = about.findViewById(R.id.icon);
        // Nine taps leave speed off; the tenth turns it on, and an eleventh leaves it on.
        for (int i = 0; i < 9; i++) icon.performClick();
        assertFalse(prefs.getBoolean("enable_speed", false));
        icon.performClick();
        assertTrue(prefs.getBoolean("enable_speed", false));
        icon.performClick();
        assertTrue(prefs.getBoolean("enable_speed", false));
    }
}
