/*
 * Keeps a playback position in milliseconds, bounded by a duration and a movable upper limit, and
 * lets subclasses react through onPositionChanged. A ticker on the view's message queue calls
 * updatePosition every 30 ms while attached. While playing, each tick advances the position by the
 * wall-clock time elapsed since the previous tick. setPosition clamps every value to zero through
 * limitPosition.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TimeBar extends LinearLayout {
    private static final String TAG = "b";

    public interface TimeBarSynchronizer {}

    private boolean detached;

    private TimeBarSynchronizer synchronizer;

    private long maxTime;
    private long position;
    private long limitPosition;
    private boolean playing;
    private long lastTickTime;

    private Runnable ticker;

    public TimeBar(Context context) {
        super(context);
        init();
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // LinearLayout skips onDraw by default. Subclasses that draw, such as the ring bar, need
        // it to run.
        setWillNotDraw(false);

        ticker = new Runnable() {
            @Override
            public void run() {
                updatePosition();

                // Stops reposting once detached, which ends the loop; onAttachedToWindow starts it
                // again.
                if (!detached) {
                    postDelayed(this, 30);
                }
            }
        };

        post(ticker);
    }

    public void setMaxTime(long maxTime) {
        if (this.maxTime == maxTime) {
            return;
        }

        // Folds the time played so far into the position and stops playback before the new
        // duration resets it.
        if (playing) {
            updatePosition();
            playing = false;
        }

        this.maxTime = maxTime;
        this.position = 0;
        this.limitPosition = maxTime;

        invalidate();
        onPositionChanged();
    }

    public void setPosition(long position) {
        if (position < 0) {
            position = 0;
        }

        // Example: with limitPosition 5000, setPosition(8000) stores 5000 and setPosition(-20)
        // stores 0.
        if (position > limitPosition) {
            position = limitPosition;
        }

        if (position == this.position) {
            return;
        }

        this.position = position;

        invalidate();
        onPositionChanged();
    }

    public void setLimitPosition(long limitPosition) {
        if (limitPosition < 0) {
            limitPosition = 0;
        } else if (limitPosition > maxTime) {
            limitPosition = maxTime;
        }

        if (limitPosition == this.limitPosition) {
            return;
        }

        this.limitPosition = limitPosition;
        // Reapplies the clamp to the current position. Lowering the limit from 10000 to 5000 moves
        // a position of 8000 back to 5000.
        setPosition(this.position);
    }

    protected final void updatePosition() {
        if (playing) {
            // Elapsed time is measured from the previous tick, so the 30 ms repost delay need not
            // be exact.
            long newPosition = position + (System.currentTimeMillis() - lastTickTime);
            lastTickTime = System.currentTimeMillis();
            setPosition(newPosition);
        }
    }

    protected void onPositionChanged() {}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    public void setSynchronizer(TimeBarSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public TimeBarSynchronizer getSynchronizer() {
        return synchronizer;
    }
}
