package com.lordevan.videotrim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import org.brilelio.runtime.b_2;

public final class MovieTrimTimeBar_
    extends TrimTimeBar
    implements org.a.a.b.a_2 {

    private boolean injected = false;
    private final org.a.a.b.c injector = new org.a.a.b.c();

    public MovieTrimTimeBar_(Context context) {
        super(context);
        init2();
    }

    public MovieTrimTimeBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init2();
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes the injection run only once, even if onFinishInflate is called again. It
        // runs before the base class finishes inflating.
        if (!injected) {
            injected = true;
            injector.a(this);
        }
        super.onFinishInflate();
    }

    private void init2() {
        org.a.a.b.c.a(org.a.a.b.c.a(this.injector));
    }

    @Override
    public final <T extends View> T c(int value) {
        return ((T) findViewById(value));
    }

    /**
     * The base setFrame does not run directly here. It runs inside the Runnable handed to b_2.a.
     */
    @Override
    final void setFrame(int index, final Bitmap frame) {
        b_2.a("", new Runnable() {


            @Override
            public final void run() {
                MovieTrimTimeBar_.super.setFrame(index, frame);
            }

        }
        );
    }

    @Override
    public final void loadFrames(final String path, final long duration) {
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "") {


            @Override
            public final void execute() {
                // Any Throwable from the base loadFrames goes to the default uncaught exception
                // handler instead of propagating out of execute().
                try {
                    MovieTrimTimeBar_.super.loadFrames(path, duration);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
