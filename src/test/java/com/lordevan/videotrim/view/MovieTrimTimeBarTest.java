package com.lordevan.videotrim.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordevan.VideoDiet2.R;

import org.androidannotations.api.BackgroundExecutor;
import org.brilelio.runtime.KeyedMainThreadRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MovieTrimTimeBarTest {

    /** loadFrames decodes in the background; the thumbnails reach the strip only through the main looper. */
    @Test
    public void thumbnailsLoadInBackgroundAndArriveOnMainThread() throws Exception {
        String path = "/sdcard/DCIM/clip.mp4";
        // An 8 s clip: the strip asks for the middle of each eighth, 0.5 s, 1.5 s, ...
        for (int i = 0; i < 8; i++) {
            ShadowMediaMetadataRetriever.addFrame(path, i * 1000000L + 500000L, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MovieTrimTimeBar_ bar = new MovieTrimTimeBar_(activity);
        activity.setContentView(bar);
        shadowOf(Looper.getMainLooper()).idle();

        // A background executor the test can wait for.
        ExecutorService background = Executors.newSingleThreadExecutor();
        BackgroundExecutor.setExecutor(background);
        try {
            bar.loadFrames(path, 8000);
            background.shutdown();
            assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }

        ViewGroup strip = bar.findViewById(R.id.timeBarBg);
        assertNull(((ImageView) strip.getChildAt(0)).getDrawable());

        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 8; i++) {
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) strip.getChildAt(i)).getDrawable()).getBitmap();
            // Scaled to 100 dp high, keeping the 16:9 shape.
            assertEquals(100, thumbnail.getHeight());
            assertEquals(177, thumbnail.getWidth());
        }
    }

    /** A post under a key runs on the main thread, and the key is let go once its last runnable has run. */
    @Test
    public void keyedPostRunsOnMainThreadAndDropsItsKey() throws Exception {
        Thread[] ranOn = new Thread[1];
        KeyedMainThreadRunner.postKeyed("frames", () -> ranOn[0] = Thread.currentThread());
        Field field = KeyedMainThreadRunner.class.getDeclaredField("entries");
        field.setAccessible(true);
        Map<?, ?> entries = (Map<?, ?>) field.get(null);
        assertTrue(entries.containsKey("frames"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
        assertTrue(entries.isEmpty());
    }
}
