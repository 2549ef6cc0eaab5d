/*
 * Plays a freshly trimmed video file, lets the user save it into the app's storage folder and
 * share it, and deletes the file if the screen closes unsaved. onCreate checks the path from the
 * "video_file" extra. Once the TextureView's surface exists, the surface listener builds the
 * MediaPlayer, and the prepared listener starts playback once. An unsaved share runs performShare,
 * shareOrSave, moveToSharedFolder, then finishSaving, and pendingShare holds the request until
 * finishSaving sends it. The saved flag and videoPath are shared state read by onBackPressed,
 * onDestroy and the share path, so any change to how they are set affects all three.
 */
package com.lordevan.videotrim;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.reporting.TaskQueue;
import com.lordevan.videotrim.util.AppStorage;
import com.lordevan.videotrim.util.MediaScanner;
import com.lordevan.videotrim.util.StoreLauncher;
import com.lordevan.videotrim.util.Toaster;
import com.lordevan.videotrim.view.VideoLayout;

import java.io.File;

public class TrimActivity extends BaseActivity {
    View controlBar;
    long endMillis;
    private Handler handler;
    TextView labelEnd;
    TextView labelStart;
    TextView labelStatus;
    MediaPlayer player;
    Button saveButton;
    /**
     * Becomes true only in finishSaving; while false, onDestroy deletes the file and back press
     * asks for confirmation.
     */
    boolean saved = false;
    /**
     * Starts playback on the first prepare only; later prepares after a save just seek to the
     * start.
     */
    private boolean autoPlay = true;
    /**
     * Set when sharing is asked for before the video is saved; finishSaving consumes it and clears
     * it.
     */
    private boolean pendingShare = false;
    private boolean shareRequested = false;
    /**
     * 1 sends the video straight to one fixed package; any other value opens the system chooser.
     */
    private int shareMode;
    Button shareButton;
    long startMillis;
    TextureView textureView;
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A null player means the first surface: build, attach and prepare it. Otherwise the
            // texture was recreated and only the surface needs reattaching.
            if (TrimActivity.this.player == null) {
                TrimActivity.this.player = new MediaPlayer();
                try {
                    TrimActivity.this.player.setDataSource(TrimActivity.this.videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                TrimActivity.this.player.setSurface(new Surface(surface));
                TrimActivity.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        // Rewinds to the start without restarting, so the next play toggle replays
                        // from the beginning.
                        TrimActivity.this.player.seekTo(0);
                    }
                });
                TrimActivity.this.player.setOnPreparedListener(TrimActivity.this.preparedListener);
                // Preparation runs in the background; preparedListener takes over when it
                // completes.
                TrimActivity.this.player.prepareAsync();
                return;
            }
            TrimActivity.this.player.setSurface(new Surface(surface));
            // Seeking to the current position redraws the paused frame on the new surface.
            TrimActivity.this.player.seekTo(TrimActivity.this.player.getCurrentPosition());
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // An exception from pause is swallowed, and TaskQueue.processAll runs instead of
            // letting it propagate.
            if (TrimActivity.this.player != null) {
                try {
                    TrimActivity.this.player.pause();
                } catch (Exception e) {
                    TaskQueue.processAll();
                }
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    VideoLayout videoLayout;
    String videoPath;
    int videoWidth;
    int videoHeight;
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            // Runs on every prepare, including the one finishSaving triggers, so the reloaded file
            // also shows its first frame.
            mp.seekTo(0);
            if (TrimActivity.this.autoPlay) {
                mp.start();
                TrimActivity.this.autoPlay = false;
            }
        }
    };
    private long lastSeek = 0;
    View.OnClickListener playToggleListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TrimActivity.this.player != null) {
                if (TrimActivity.this.player.isPlaying()) {
                    TrimActivity.this.player.pause();
                } else {
                    TrimActivity.this.player.start();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra or a nonexistent file nulls the path before finishing, so onDestroy has
        // nothing to delete and no handler is created.
        this.videoPath = getIntent().getStringExtra("video_file");
        if (this.videoPath == null || !new File(this.videoPath).exists()) {
            this.videoPath = null;
            finish();
        } else {
            this.handler = new Handler(this.messageCallback);
            VideoTrimApplication instance = VideoTrimApplication.getInstance();
            // The application's interstitial is shown only if it has already finished loading.
            if (instance.interstitialAd.isLoaded()) {
                instance.interstitialAd.show();
            }
        }
    }

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (TrimActivity.this.isFinishing()) {
                return true;
            }
            // Both branches return true, so every message counts as handled.
            return true;
        }
    };


    @Override
    public void onResume() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1010);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.player != null) {
            this.player.pause();
        }
    }

    @Override
    public void finish() {
        // Nulling the player after release makes the null checks in later callbacks skip it.
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
        super.finish();
    }

    @Override
    public void onDestroy() {
        if (this.player != null) {
            this.player.release();
        }
        // Leaving without saving discards the trimmed file; the back-press dialog warns the user
        // about this first.
        if (!this.saved && this.videoPath != null) {
            File videoFile = new File(this.videoPath);
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }
        super.onDestroy();
    }

    final void shareToKakao() {
        performShare(1);
    }

    protected final void shareToOthers() {
        performShare(2);
    }

    /**
     * Once saved, the share is sent at once. Otherwise the request is marked pending and the save
     * runs first, and finishSaving sends it afterwards.
     */
    private void performShare(int shareMode) {
        if (!this.shareRequested) {
            this.shareRequested = true;
        }
        this.shareMode = shareMode;
        if (this.saved) {
            startShareIntent();
            return;
        }
        this.pendingShare = true;
        shareOrSave();
    }

    private void startShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        // FileProvider builds a content URI under this authority, so videoPath must lie inside a
        // path the provider is configured to serve.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.lordevan.VideoDiet2.fileprovider", new File(this.videoPath)));
        if (this.shareMode == 1) {
            shareIntent.setPackage("com.kakao.talk");
            startActivity(shareIntent);
            return;
        }
        startActivity(Intent.createChooser(shareIntent, "Share movie"));
    }

    /**
     * A second save is refused with a toast; otherwise progress is shown before the file is moved.
     */
    protected final void shareOrSave() {
        if (this.saved) {
            Toaster.showShortToast(R.string.share_already_saved);
            return;
        }
        showProgress();
        moveToSharedFolder();
    }

    @Override
    public void onBackPressed() {
        // While contentOverlay is set, back does nothing.
        if (this.contentOverlay != null) {
            return;
        }
        if (this.saved) {
            finish();
            return;
        }
        // OK finishes the screen, which lets onDestroy delete the unsaved file; Cancel only
        // dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.common_notice).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                TrimActivity.this.finish();
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        }).setMessage(R.string.share_not_saved).create().show();
    }

    protected void moveToSharedFolder() {
        File sourceFile = new File(this.videoPath);
        // The new name is the current time in whole seconds, e.g. 1700000000123 ms becomes "<base
        // folder>/1700000000.mp4".
        String outputPath = new StringBuilder(String.valueOf(AppStorage.getBaseFolder(getApplicationContext())))
                .append("/")
                .append(System.currentTimeMillis()/1000L)
                .append(".mp4")
                .toString();
        // A failed move leaves the video unsaved where it was.
        if (!sourceFile.renameTo(new File(outputPath))) {
            hideProgress();
            return;
        }
        // The moved file is handed to the media scanner, and other receivers are told through the
        // "action_reload" broadcast.
        MediaScanner.scanMediaFile(getApplicationContext(), outputPath);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From here on, playback, sharing and onDestroy all use the moved file's path.
        this.videoPath = outputPath;
        sendBroadcast(new Intent("action_reload"));
        finishSaving();
    }

    protected void finishSaving() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset is needed before setDataSource can point the player at the moved file; autoPlay is
        // already false, so it only seeks to the start.
        if (this.player != null) {
            this.player.reset();
            try {
                this.player.setDataSource(this.videoPath);
                this.player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set before the prompt and the share, so a share sent from here sees the saved state.
        this.saved = true;
        hideProgress();
        Toaster.showLongMessage(getString(R.string.share_save_complete, new Object[]{this.videoPath}));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The count rises by one per save, so counts 2, 4, 6 pass the even test; commit writes
        // synchronously before that check.
        int encodingCount = prefs.getInt("encoding_count", 0);
        encodingCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("encoding_count", encodingCount);
        editor.commit();
        // Ask for a review on every second saved video until the user has agreed once
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("review_ok", false)
                && encodingCount % 2 == 0) {
            if (this.pendingShare) {
                // When a share follows, the prompt is delayed 1000 ms on the TextureView so it
                // comes after the share intent launches.
                this.textureView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        TrimActivity.this.showReviewDialog();
                    }
                }, 1000);
            } else {
                showReviewDialog();
            }
        }
        if (this.pendingShare) {
            // The share starts only after the move succeeded; clearing the flag keeps a later save
            // from sharing again.
            startShareIntent();
            this.pendingShare = false;
        }
    }

    private void showReviewDialog() {
        // No dialog is shown on a finishing activity.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.common_notice).setMessage(R.string.review_message).setPositiveButton(R.string.review_go, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Going to the store page stores the flag that stops all later prompts;
                    // "later" stores nothing, so the prompt returns at the next even count.
                    StoreLauncher.openStorePage(TrimActivity.this.getApplicationContext(), TrimActivity.this.getPackageName());
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TrimActivity.this.getApplicationContext()).edit();
                    editor.putBoolean("review_ok", true);
                    editor.commit();
                }
            }).setNegativeButton(R.string.review_later, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        }
    }}
