/*
 * Binds the adapter to a Context and reroutes three package-private hooks. loadVideoList runs on
 * the AndroidAnnotations BackgroundExecutor, so the loader's query leaves the caller's thread.
 * videoInfoAdded and reloadList are wrapped in Runnables and handed to
 * KeyedMainThreadRunner.postKeyed instead of running directly.
 */
package com.lordevan.videotrim.data;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.brilelio.runtime.KeyedMainThreadRunner;

public final class VideoListAdapter_
    extends VideoListAdapter
{

    private Context context_;

    private VideoListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Only way to build one, since the constructor is private; each call makes a new adapter and
     * starts its first load.
     */
    public static VideoListAdapter_ getInstance_(Context context) {
        return new VideoListAdapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    /**
     * Switching context this way also runs initAdapter again, which reloads every group.
     */
    public final void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    final void videoInfoAdded(final List<VideoListLoader.VideoDateInfo> dateInfoList) {
        KeyedMainThreadRunner.postKeyed("", new Runnable() {
            public void run() {
                VideoListAdapter_.super.videoInfoAdded(dateInfoList);
            }
        });
    }

    @Override
    final void reloadList(final String date) {
        KeyedMainThreadRunner.postKeyed("", new Runnable() {
            public void run() {
                VideoListAdapter_.super.reloadList(date);
            }
        });
    }

    @Override
    final void loadVideoList(final String date) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    VideoListAdapter_.super.loadVideoList(date);
                } catch (Throwable e) {
                    // Any failure in the background load goes to the default uncaught-exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
