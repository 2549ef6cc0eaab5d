/*
 * Extends TrimTimeBar to move frame loading onto a worker thread and view updates back onto the
 * main thread, and hooks into AndroidAnnotations view injection. loadFrames runs the base loader
 * on BackgroundExecutor. Each setFrame the loader calls is posted to the main thread before the
 * base method touches the ImageViews.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brilelio.runtime.KeyedMainThreadRunner;

public final class MovieTrimTimeBar_
    extends TrimTimeBar
    implements HasViews {

    private boolean injected = false;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public MovieTrimTimeBar_(Context context) {
        super(context);
        init();
    }

    public MovieTrimTimeBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes the view-changed notification run once, even if inflation finishes more
        // than once.
        if (!injected) {
            injected = true;
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // replaceNotifier returns the notifier it replaces. The inner call installs this view's
        // injector, and the outer call puts the previous one back.
        OnViewChangedNotifier.replaceNotifier(OnViewChangedNotifier.replaceNotifier(this.injector));
    }

    @Override
    public final <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * The base setFrame does not run directly here. It runs inside the Runnable handed to KeyedMainThreadRunner.postKeyed.
     */
    @Override
    final void setFrame(int index, final Bitmap frame) {
        KeyedMainThreadRunner.postKeyed("", new Runnable() {


            @Override
            public final void run() {
                MovieTrimTimeBar_.super.setFrame(index, frame);
            }

        }
        );
    }

    @Override
    public final void loadFrames(final String path, final long duration) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public final void execute() {
                try {
                    MovieTrimTimeBar_.super.loadFrames(path, duration);
                } catch (Throwable e) {
                    // Any failure in the background load goes to the process-wide default uncaught
                    // exception handler instead of ending silently inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
