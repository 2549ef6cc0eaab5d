/*
 * Checks the save-and-share screen end to end, opening it each time with a fresh empty file from
 * the app's temp folder. Saving should move the file to the base folder under a name of epoch
 * seconds, register it with the media scanner, broadcast a reload and count the save, and every
 * second save asks for a store review until the user agrees. Sharing saves first and then sends a
 * content URI, and a KakaoTalk button shows only in Korean with that app installed. Going back
 * unsaved asks before deleting, and a missing or unreadable extra closes the screen.
 */
package com.lordevan.videotrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.lordevan.videotrim.util.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/**
 * The save-and-share screen as the editor opens it: an exported file in the temp folder passed as
 * "video_file". Robolectric's external storage and metadata retriever stand in for the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMovieTest {
    private Application app;
    /**
     * Grows with each file made, so files made within one test get distinct names.
     */
    private int fileCount;

    @Before
    public void setUp() {
        // Marks Robolectric's external storage as mounted; the saved and FileProvider paths
        // checked below lie under that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    private File newVideo() throws Exception {
        File file = new File(AppStorage.getTempFolder(app), "export" + (fileCount++) + ".mp4");
        // createNewFile returns false if the name already exists, so this guards against a reused
        // name.
        assertTrue(file.createNewFile());
        return file;
    }

    private ActivityController<ShareMovie_> open(String path) {
        Intent intent = new Intent(app, ShareMovie_.class);
        // A null path leaves the extra out entirely, which the last test uses to open the screen
        // with no video.
        if (path != null) {
            intent.putExtra("video_file", path);
        }
        // setup() takes the activity through create, start and resume, so views and metadata are
        // ready on return.
        return Robolectric.buildActivity(ShareMovie_.class, intent).setup();
    }

    private void saveNew() throws Exception {
        open(newVideo().getPath()).get().findViewById(com.lordevan.VideoDiet2.R.id.save).performClick();
        // Runs work posted to the main looper, such as the review dialog, before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveMovesScansBroadcastsAndAsksForReviewEverySecondSave() throws Exception {
        File video = newVideo();
        // A 1920x1080 file recorded at 90 degrees previews as portrait.
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000");
        // With a 90-degree rotation the screen should swap width and height: 1920x1080 becomes
        // 1080 wide by 1920 high.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // Taken in whole seconds so it can bound the number in the saved file's name.
        long before = System.currentTimeMillis() / 1000;
        ShareMovie_ activity = open(path).get();
        assertEquals(1080, activity.videoWidth);
        assertEquals(1920, activity.videoHeight);
        assertEquals(1080f / 1920f, (float) activity.textureView.getWidth() / activity.textureView.getHeight(), 0.01f);

        activity.findViewById(com.lordevan.VideoDiet2.R.id.save).performClick();
        long after = System.currentTimeMillis() / 1000;
        String saved = activity.videoPath;
        String name = new File(saved).getName();
        // Drops the four characters of ".mp4" to leave the seconds.
        long seconds = Long.parseLong(name.substring(0, name.length() - 4));
        assertTrue(name.endsWith(".mp4") && seconds >= before && seconds <= after);
        assertEquals(AppStorage.getBaseFolder(app), new File(saved).getParent());
        assertTrue(new File(saved).exists());
        // The temp file is gone, so the save moved it rather than copying it.
        assertFalse(video.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
        assertEquals("action_reload", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(app.getString(com.lordevan.VideoDiet2.R.string.share_save_complete, saved), ShadowToast.getTextOfLatestToast());
        // The first save raises no review question.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(com.lordevan.VideoDiet2.R.id.save).performClick();
        // A second click on the same screen is not a new save and only shows a toast.
        assertEquals(app.getString(com.lordevan.VideoDiet2.R.string.share_already_saved), ShadowToast.getTextOfLatestToast());

        // Second save asks; "Later" leaves the question for the fourth, agreeing ends it.
        saveNew();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(review.isShowing());
        review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the dialog record so the next null check sees only dialogs raised after this
        // point.
        ShadowAlertDialog.reset();
        // Third save, an odd one, asks nothing.
        saveNew();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Fourth save asks again; agreeing opens the store page for the app.
        saveNew();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lordevan.VideoDiet2"), store.getData());
        ShadowAlertDialog.reset();
        // Once agreed, an even save (the sixth) asks no more.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("encoding_count", 5).commit();
        saveNew();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A move that fails, here of a file already gone, is not reported as a save. */
    @Test
    public void aFailedMoveLeavesTheVideoUnsaved() throws Exception {
        File video = newVideo();
        ShareMovie_ activity = open(video.getPath()).get();
        // Deleting after opening leaves the screen holding a path whose move must fail.
        assertTrue(video.delete());
        activity.findViewById(com.lordevan.VideoDiet2.R.id.save).performClick();
        assertFalse(activity.saved);
        assertEquals(video.getPath(), activity.videoPath);
        // No overlay was put up, as it would be after a real save.
        assertNull(activity.contentOverlay);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesFirstThenOffersTheSavedFileAndKakaoOnlyInKoreanWithItsApp() throws Exception {
        File video = newVideo();
        ShareMovie_ activity = open(video.getPath()).get();
        // Without KakaoTalk installed its button is hidden.
        assertEquals(View.GONE, activity.findViewById(com.lordevan.VideoDiet2.R.id.KakaoTalk).getVisibility());
        activity.findViewById(com.lordevan.VideoDiet2.R.id.share).performClick();
        assertFalse(video.exists());
        // The part of the saved path below the external storage root, which the provider's
        // "external" root should map to.
        String relative = activity.videoPath.substring(Environment.getExternalStorageDirectory().getPath().length());
        Uri expected = Uri.parse("content://com.lordevan.VideoDiet2.fileprovider/external" + relative);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // In Korean with KakaoTalk installed, the button saves and sends the file to that app.
        Locale.setDefault(Locale.KOREA);
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        shadowOf(app.getPackageManager()).installPackage(kakaoTalk);
        // A fresh screen is opened because the first one was built before the locale and package
        // changed.
        activity = open(newVideo().getPath()).get();
        View kakaoButton = activity.findViewById(com.lordevan.VideoDiet2.R.id.KakaoTalk);
        assertEquals(View.VISIBLE, kakaoButton.getVisibility());
        kakaoButton.performClick();
        Intent kakao = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        // The URI sent to KakaoTalk should end in the saved file's name.
        assertEquals(new File(activity.videoPath).getName(), ((Uri) kakao.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void backWithoutSavingAsksThenDeletesAndABadExtraJustCloses() throws Exception {
        File video = newVideo();
        ActivityController<ShareMovie_> controller = open(video.getPath());
        // Going back before saving should raise a confirmation instead of finishing.
        controller.get().onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(controller.get().isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The file is checked only once the screen has been fully torn down.
        controller.pause().stop().destroy();
        assertFalse(video.exists());

        // Reopening with the now deleted path, or with no path at all, should finish the screen at
        // once.
        assertTrue(open(video.getPath()).get().isFinishing());
        assertTrue(open(null).get().isFinishing());
    }
}
