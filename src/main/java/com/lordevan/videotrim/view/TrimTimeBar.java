/*
 * Lets the user pick a trim window on a strip of video thumbnails, on top of the playback position
 * kept by TimeBar. The window is stored twice. It is kept as leftTrimPosition and
 * rightTrimPosition in milliseconds, and as the pixel widths of leftPadding and rightPadding,
 * which shade the strip outside the window. Handle drags change the padding widths, convert them
 * to times and pass through updateTrim. updateTrim enforces the minimum and maximum trim length,
 * then calls onPositionChanged to rebuild the widths and the playhead margin from the times.
 * loadFrames pulls evenly spaced thumbnails from the video and hands each to setFrame.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.reporting.TaskQueue;
import com.lordevan.videotrim.util.BitmapScaler;
import com.lordevan.videotrim.util.DensityUtils;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class TrimTimeBar extends TimeBar {

    /**
     * Called after every touch event on the matching handle, including down and up, not only when
     * a value changed.
     */
    public interface TrimBarMotionListener {
        void onLeftHandleMoved(TrimTimeBar trimTimeBar);
        void onRightHandleMoved(TrimTimeBar trimTimeBar);
        void onMovieHandleMoved(TrimTimeBar trimTimeBar);
    }

    private TrimBarMotionListener motionListener;

    /**
     * True between attach and detach. setFrame uses it to decide whether a bitmap is shown or
     * recycled.
     */
    private boolean attached = false;

    private LinearLayout frameContainer;
    private LinearLayout colorBar;
    private ImageView leftHandle;
    private ImageView rightHandle;
    private ImageView movieHandle;
    /**
     * Their widths are the shaded lengths before the window start and after its end, in pixels of
     * frameContainer.
     */
    private View leftPadding;
    private View rightPadding;

    /**
     * Window bounds in milliseconds. They are recomputed from the padding widths during drags and
     * corrected by updateTrim.
     */
    private long leftTrimPosition;
    private long rightTrimPosition;

    /**
     * Raw screen X of the last event for each handle. Each MOVE uses only the change since then,
     * so the drag stays relative even while the views are relaid out.
     */
    private float leftTouchX;
    private float rightTouchX;
    private float movieTouchX;

    /**
     * Allowed window length in milliseconds. When the two are equal, the left and right drags
     * slide the window instead of resizing it.
     */
    private long minTrimDuration;
    private long maxTrimDuration;

    /**
     * Bitmaps currently shown in the strip, kept so clearFrames can recycle them.
     */
    private ArrayList<Bitmap> frames;

    public TrimTimeBar(Context context) {
        super(context);
        init();
    }

    public TrimTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        frames = new ArrayList<Bitmap>();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added with match-parent params, so the strip fills this
        // bar.
        View view = inflater.inflate(R.layout.view_movie_trim_time_bar, null);
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        frameContainer = (LinearLayout)findViewById(R.id.timeBarBg);
        colorBar = (LinearLayout)findViewById(R.id.timeBarColor);
        leftHandle = (ImageView)findViewById(R.id.leftHandle);
        rightHandle = (ImageView)findViewById(R.id.rightHandle);
        movieHandle = (ImageView)findViewById(R.id.movieHandle);
        leftPadding = findViewById(R.id.leftPadding);
        rightPadding = findViewById(R.id.rightPadding);

        // Drag listeners are attached to both edges from the start.
        setTrimBarActivated(true);
    }

    @Override
    public void setMaxTime(long maxTime) {
        // These fields are set before super.setMaxTime because that call runs onPositionChanged,
        // which reads them to size the paddings. A new duration starts with the whole video
        // selected, a one-second minimum and the full length as maximum.
        this.leftTrimPosition = 0;
        this.rightTrimPosition = maxTime;

        this.minTrimDuration = 1000;    // default
        this.maxTrimDuration = rightTrimPosition;

        super.setMaxTime(maxTime);
    }

    @Override
    protected final void onPositionChanged() {

        // nothing to lay out until the frame strip has a width and a duration is set
        if (getMaxTime() == 0 || frameContainer.getWidth() == 0) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)movieHandle.getLayoutParams();
        // Playhead margin in pixels. With a strip 800 px wide at left 40, position 2500 of 10000
        // gives 800*2500/10000 + 40 = 240. The product is computed as a long.
        layoutParams.leftMargin = (int) (frameContainer.getWidth() * getCurrentPosition() / getMaxTime()) + frameContainer.getLeft();
        movieHandle.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
        // Example with an 800 px strip and 10000 ms: a window from 1000 to 9000 gives paddings of
        // 80 px on each side.
        leftLayoutParams.width = Math.round((float) frameContainer.getWidth() * leftTrimPosition / getMaxTime());

        LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();
        rightLayoutParams.width = Math.round((float) frameContainer.getWidth() * (getMaxTime() - rightTrimPosition) / getMaxTime());

        // The changed layout params take effect only after a layout pass.
        requestLayout();
    }

    /**
     * SneakyThrows lets checked exceptions from the retriever calls leave the method without a
     * throws clause.
     */
    @SneakyThrows
    public void loadFrames(String path, long duration) {

        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();

        // If the source cannot be opened, the retriever is released and no frames are loaded.
        try {
            mediaRetriever.setDataSource(path);
        } catch (Exception e) {
            TaskQueue.processAll();
            mediaRetriever.release();
            return;
        }

        int frameHeight = DensityUtils.dpToPx(getResources(), 100.0F);

        // One thumbnail for each child ImageView in the strip.
        final int frameCount = frameContainer.getChildCount();
        long durationMicro = duration * 1000;
        // Times are in microseconds, as getFrameAtTime expects. Each frame is sampled at the
        // middle of its eighth of the video; for 8000 ms, frames come from 0.5 s, 1.5 s, 2.5 s and
        // so on.
        long interval = durationMicro / 8;
        long offset = interval / 2;

        for (int i = 0; i < frameCount; i++) {
            // OPTION_CLOSEST_SYNC takes the nearest sync frame, so the image can come from a
            // little before or after the requested time. A null result leaves that slot empty.
            Bitmap loadedFrame = mediaRetriever.getFrameAtTime(i * durationMicro / 8 + offset, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (loadedFrame != null) {
                int loadedWidth = loadedFrame.getWidth();
                int loadedHeight = loadedFrame.getHeight();

                // Width follows the source aspect ratio at a 100dp height. A 1920x1080 frame at a
                // 300 px height becomes 533x300.
                float ratio = (float) loadedWidth / loadedHeight;

                Bitmap scaledFrame = BitmapScaler.scale(loadedFrame, (int)(frameHeight * ratio), frameHeight);
                // The full-size frame is recycled once scaled; only the scaled bitmap is passed
                // on.
                loadedFrame.recycle();

                // Runs on whatever thread called loadFrames. A subclass can override setFrame to
                // move the view update to another thread.
                setFrame(i, scaledFrame);
            }
        }

        mediaRetriever.release();
    }

    /**
     * Frames shown in the strip are kept in `frames` so clearFrames() can recycle them later. A frame
     * arriving while detached is recycled at once, since nothing will display it.
     */
    void setFrame(int index, Bitmap frame) {
        if (attached) {
            ((ImageView) frameContainer.getChildAt(index)).setImageBitmap(frame);
            frames.add(frame);
        } else {
            frame.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Frames are released before the flag drops; any frame arriving afterwards is recycled by
        // setFrame.
        clearFrames();

        attached = false;
    }

    /**
     * Drags the window start. In fixed-length mode the whole window moves with the finger.
     * Otherwise only the left padding changes, kept between the widths that give the longest and
     * the shortest allowed trim.
     */
    private View.OnTouchListener leftListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            // DOWN only records the start point; the first MOVE measures from it.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                leftTouchX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX = ev.getRawX() - leftTouchX;
                leftTouchX = ev.getRawX();

                // Fixed length, so the window slides. A rightward drag takes width from the right
                // padding, stopping at 0, and gives exactly the amount taken to the left padding,
                // so the window keeps its width. A leftward drag does the reverse. Example: a
                // right padding of 40 px and a 60 px drag right leave it at 0 and add 40 px to the
                // left.
                if (minTrimDuration == maxTrimDuration) {
                    LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
                    LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();

                    if (diffX > 0) {
                        float originalWidth = rightLayoutParams.width;
                        rightLayoutParams.width -= Math.round(diffX);
                        if (rightLayoutParams.width < 0) {
                            rightLayoutParams.width = 0;
                        }

                        float resultWidth = rightLayoutParams.width;
                        float changedWidth = -(resultWidth - originalWidth);

                        leftLayoutParams.width += changedWidth;
                    } else {
                        float originalWidth = leftLayoutParams.width;
                        leftLayoutParams.width += Math.round(diffX);
                        if (leftLayoutParams.width < 0) {
                            leftLayoutParams.width = 0;
                        }

                        float resultWidth = leftLayoutParams.width;
                        float changedWidth = resultWidth - originalWidth;

                        rightLayoutParams.width -= changedWidth;
                    }

                    // Pixel widths are turned back into milliseconds on the strip's scale. The int
                    // cast truncates.
                    leftTrimPosition = (int)(getMaxTime() * leftLayoutParams.width / frameContainer.getWidth());
                    rightTrimPosition = (int)(getMaxTime() * (frameContainer.getWidth() - rightLayoutParams.width) / frameContainer.getWidth());

                    // Passing true keeps the start and rebuilds the end from the clamped length.
                    updateTrim(true);
                    requestLayout();
                } else {
                    LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
                    leftLayoutParams.width += Math.round(diffX);

                    LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();
                    // maxWidth is the padding that leaves exactly minTrimDuration before the right
                    // padding; minWidth is the one that leaves maxTrimDuration. Example: with an
                    // 800 px strip, 10000 ms, right padding 0 and limits of 1000 and 10000,
                    // maxWidth is 720 and minWidth is 0.
                    int maxWidth = Math.round((frameContainer.getWidth() - rightLayoutParams.width) - (((float) minTrimDuration / getMaxTime()) * frameContainer.getWidth()));
                    int minWidth = Math.round((frameContainer.getWidth() - rightLayoutParams.width) - (((float) maxTrimDuration / getMaxTime()) * frameContainer.getWidth()));

                    if (leftLayoutParams.width > maxWidth) {
                        leftLayoutParams.width = maxWidth;
                    } else if (leftLayoutParams.width < minWidth) {
                        leftLayoutParams.width = minWidth;
                    }

                    // minWidth can be negative when the longest allowed trim exceeds the space
                    // left, so 0 is applied afterwards.
                    if (leftLayoutParams.width < 0) {
                        leftLayoutParams.width = 0;
                    }

                    // Only the start changes here. The end is kept, and updateTrim moves it only
                    // if the length is out of range.
                    leftTrimPosition = getMaxTime() * leftLayoutParams.width / frameContainer.getWidth();

                    updateTrim(true);
                }
            }

            // Notifies on every event type, after the values have been updated.
            if (motionListener != null) {
                motionListener.onLeftHandleMoved(TrimTimeBar.this);
            }

            // Consuming DOWN is what makes the following MOVE events arrive here.
            return true;
        }
    };

    /**
     * Mirror of the left listener for the window end. In free mode the right padding width is kept
     * within the values that give the shortest and longest allowed trims, measured from the left
     * padding.
     */
    private View.OnTouchListener rightListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                rightTouchX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX = ev.getRawX() - rightTouchX;
                rightTouchX = ev.getRawX();

                if (minTrimDuration == maxTrimDuration) {
                    LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
                    LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();

                    if (diffX > 0) {
                        float originalWidth = rightLayoutParams.width;
                        rightLayoutParams.width -= Math.round(diffX);
                        if (rightLayoutParams.width < 0) {
                            rightLayoutParams.width = 0;
                        }

                        float resultWidth = rightLayoutParams.width;
                        float changedWidth = -(resultWidth - originalWidth);

                        leftLayoutParams.width += changedWidth;
                    } else {
                        float originalWidth = leftLayoutParams.width;
                        leftLayoutParams.width += Math.round(diffX);
                        if (leftLayoutParams.width < 0) {
                            leftLayoutParams.width = 0;
                        }

                        float resultWidth = leftLayoutParams.width;
                        float changedWidth = resultWidth - originalWidth;

                        rightLayoutParams.width -= changedWidth;
                    }

                    leftTrimPosition = (int)(getMaxTime() * leftLayoutParams.width / frameContainer.getWidth());
                    rightTrimPosition = (int)(getMaxTime() * (frameContainer.getWidth() - rightLayoutParams.width) / frameContainer.getWidth());

                    updateTrim(true);
                    requestLayout();
                } else {
                    LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();
                    // The padding grows in from the right edge, so a rightward drag (positive
                    // diffX) makes it narrower.
                    rightLayoutParams.width -= Math.round(diffX);

                    LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
                    int maxWidth = Math.round((frameContainer.getWidth() - leftLayoutParams.width) - (((float) minTrimDuration / getMaxTime()) * frameContainer.getWidth()));
                    int minWidth = Math.round((frameContainer.getWidth() - leftLayoutParams.width) - (((float) maxTrimDuration / getMaxTime()) * frameContainer.getWidth()));

                    if (rightLayoutParams.width > maxWidth) {
                        rightLayoutParams.width = maxWidth;
                    } else if (rightLayoutParams.width < minWidth) {
                        rightLayoutParams.width = minWidth;
                    }

                    if (rightLayoutParams.width < 0) {
                        rightLayoutParams.width = 0;
                    }

                    // The end time is the part of the strip not covered by the right padding. For
                    // example, 720 px of 800 over 10000 ms gives 9000.
                    rightTrimPosition = getMaxTime() * (frameContainer.getWidth() - rightLayoutParams.width) / frameContainer.getWidth();

                    // Passing false keeps the end and moves the start if the length is out of
                    // range.
                    updateTrim(false);
                }
            }

            if (motionListener != null) {
                motionListener.onRightHandleMoved(TrimTimeBar.this);
            }

            return true;
        }
    };

    /**
     * Slides the whole window without changing its length, using the same width exchange as the
     * fixed-length drags.
     */
    private View.OnTouchListener movieListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                movieTouchX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX = ev.getRawX() - movieTouchX;
                movieTouchX = ev.getRawX();

                LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftPadding.getLayoutParams();
                LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightPadding.getLayoutParams();

                if (diffX > 0) {
                    float originalWidth = rightLayoutParams.width;
                    rightLayoutParams.width -= Math.round(diffX);
                    if (rightLayoutParams.width < 0) {
                        rightLayoutParams.width = 0;
                    }

                    float resultWidth = rightLayoutParams.width;
                    float changedWidth = -(resultWidth - originalWidth);

                    leftLayoutParams.width += changedWidth;
                } else {
                    float originalWidth = leftLayoutParams.width;
                    leftLayoutParams.width += Math.round(diffX);
                    if (leftLayoutParams.width < 0) {
                        leftLayoutParams.width = 0;
                    }

                    float resultWidth = leftLayoutParams.width;
                    float changedWidth = resultWidth - originalWidth;

                    rightLayoutParams.width -= changedWidth;
                }

                leftTrimPosition = (int)(getMaxTime() * leftLayoutParams.width / frameContainer.getWidth());
                rightTrimPosition = (int)(getMaxTime() * (frameContainer.getWidth() - rightLayoutParams.width) / frameContainer.getWidth());

                updateTrim(true);
                requestLayout();
            }

            if (motionListener != null) {
                motionListener.onMovieHandleMoved(TrimTimeBar.this);
            }

            return true;
        }
    };

    /**
     * Images are cleared before the bitmaps are recycled, so no ImageView is left holding a
     * recycled bitmap.
     */
    public final void clearFrames() {
        for (int i = 0; i < frameContainer.getChildCount(); i++) {
            ((ImageView) frameContainer.getChildAt(i)).setImageBitmap(null);
        }

        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }

        frames.clear();
    }

    /**
     * Clamps the window length to the range minTrimDuration to maxTrimDuration and rebuilds one
     * edge from the other. If that edge passes the timeline boundary, it is pinned there and the
     * other edge moves. Example: start 9500, end 10000, minimum 1000, timeline 10000, changeRight
     * true. The length 500 becomes 1000, the end 10500 is pinned to 10000, and the start moves to
     * 9000.
     */
    private void updateTrim(boolean changeRight) {
        long delta = rightTrimPosition - leftTrimPosition;
        if (delta >= maxTrimDuration) {
            delta = maxTrimDuration;
        } else if (delta <= minTrimDuration) {
            delta = minTrimDuration;
        }

        if (changeRight) {
            rightTrimPosition = leftTrimPosition + delta;
            if (rightTrimPosition > getMaxTime()) {
                rightTrimPosition = getMaxTime();
                leftTrimPosition = rightTrimPosition - delta;
            }
        } else {
            leftTrimPosition = rightTrimPosition - delta;
            if (leftTrimPosition < 0) {
                leftTrimPosition = 0;
                rightTrimPosition = delta;
            }
        }

        // Rebuilds the padding widths and the playhead from the corrected times, so the views
        // match them.
        onPositionChanged();
    }

    public void setTrimBarMotionListener(TrimBarMotionListener trimBarMotionListener) {
        this.motionListener = trimBarMotionListener;
    }

    /**
     * Each edge gets the same listener on both its handle and its padding, so dragging the shaded
     * area also moves that edge. Passing false removes all four.
     */
    public void setTrimBarActivated(boolean activated) {
        if (activated) {
            leftPadding.setOnTouchListener(leftListener);
            leftHandle.setOnTouchListener(leftListener);
            rightHandle.setOnTouchListener(rightListener);
            rightPadding.setOnTouchListener(rightListener);
        } else {
            leftHandle.setOnTouchListener(null);
            leftPadding.setOnTouchListener(null);
            rightHandle.setOnTouchListener(null);
            rightPadding.setOnTouchListener(null);
        }
    }

    public long getLeftTrimPosition() {
        return leftTrimPosition;
    }

    public long getRightTrimPosition() {
        return rightTrimPosition;
    }

    public long getTrimDuration() {
        return rightTrimPosition - leftTrimPosition;
    }
}
