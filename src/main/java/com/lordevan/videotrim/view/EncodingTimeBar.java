/*
 * Shows encoding progress as a ring drawn around a centered looping animation. The position and
 * duration come from the TimeBar base, whose setPosition invalidates this view as the position
 * moves. onDraw turns the ratio of position to duration into the arc length. The animation runs
 * only while the view is attached to a window.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.util.DensityUtils;

public class EncodingTimeBar extends TimeBar {

    AnimationDrawable animation;
    ImageView imageView;

    private Paint paint;
    private float strokeWidth;
    private RectF arcBounds;

    public EncodingTimeBar(Context context) {
        super(context);
        init();
    }

    public EncodingTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        animation = (AnimationDrawable)getResources().getDrawable(R.drawable.encoding_ani_sq);
        imageView.setImageDrawable(animation);

        addView(imageView);

        // Stroke width in pixels (3dp). It also sets how far the arc is inset from the view edges.
        strokeWidth = DensityUtils.dpToPx(getResources(), 3.0F);
        paint = new Paint();
        arcBounds = new RectF();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        animation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        animation.stop();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // A stroke is centred on its path, so insetting the oval by half the stroke keeps the
        // whole line inside the view.
        arcBounds.top = strokeWidth / 2;
        arcBounds.left= strokeWidth / 2;
        arcBounds.right = getWidth() - strokeWidth / 2;
        arcBounds.bottom = getHeight() - strokeWidth / 2;

        // Faint full-circle track in the same colour as the progress arc, with a low alpha byte.
        paint.setColor(0x33F7E962);
        canvas.drawArc(arcBounds, 270, 360, false, paint);

        paint.setColor(0xFFF7E962);
        // Float division gives the finished fraction. For example, 3000 ms of 12000 ms is 0.25, so
        // the arc sweeps 90 degrees clockwise from the top (270) to the right side.
        float sweep = (float)getCurrentPosition() / getMaxTime();
        canvas.drawArc(arcBounds, 270, sweep * 360, false, paint);
    }
}
