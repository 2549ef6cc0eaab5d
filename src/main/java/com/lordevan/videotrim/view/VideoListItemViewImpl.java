/*
 * Builds VideoListItemView in code. create runs the private constructor, which registers this view
 * with its own OnViewChangedNotifier, and then calls onFinishInflate. That call inflates
 * R.layout.video_list_item into the view and triggers onViewChanged, which looks up the two cells,
 * places them side by side and attaches the parent's listeners.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordevan.VideoDiet2.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoListItemViewImpl extends VideoListItemView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private VideoListItemViewImpl(Context context) {
        super(context);

        // Its own notifier is swapped in just for registration, then the previous one is restored
        // so only this instance's injector holds the listener.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public static VideoListItemView create(Context context) {
        VideoListItemViewImpl instance = new VideoListItemViewImpl(context);
        // Called by hand because no layout inflater creates this view.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onFinishInflate() {
        // The flag limits inflation and notification to the first call, while
        // super.onFinishInflate still runs every time.
        if(!this.inflated) {
            this.inflated = true;
            inflate(this.getContext(), R.layout.video_list_item, this);
            this.injector.notifyViewChanged(this);
        }

        super.onFinishInflate();
    }

    @Override
    public final <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public final void onViewChanged(HasViews source) {
        // Both cells must exist in video_list_item, since every line below dereferences them.
        this.leftItem = (ViewGroup)source.internalFindViewById(R.id.left);
        this.rightItem = (ViewGroup)source.internalFindViewById(R.id.right);
        // With equal weights, the two cells split the row width evenly.
        setOrientation(HORIZONTAL);
        this.setClickable(true);
        ((android.widget.LinearLayout.LayoutParams)this.leftItem.getLayoutParams()).weight = 1.0F;
        ((android.widget.LinearLayout.LayoutParams)this.rightItem.getLayoutParams()).weight = 1.0F;
        ((ImageView)this.leftItem.findViewById(R.id.thumbnail)).setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        ((ImageView)this.rightItem.findViewById(R.id.thumbnail)).setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        this.leftItem.setOnClickListener(onItemClickListener);
        this.rightItem.setOnClickListener(onItemClickListener);
        this.leftItem.setOnLongClickListener(onItemLongClickListener);
        this.rightItem.setOnLongClickListener(onItemLongClickListener);
        // The more buttons share one listener, which tells them apart by comparing with the left
        // cell's more view.
        this.leftItem.findViewById(R.id.more).setOnClickListener(onMoreClickListener);
        this.rightItem.findViewById(R.id.more).setOnClickListener(onMoreClickListener);
    }
}
