/*
 * Lists the device's videos in an expandable list fed by VideoListAdapter_, showing noVideoView
 * only when the adapter reports none. The adapter gets the list view and its count listener before
 * it is set on the list, and a receiver registered at the end of onCreate reloads it on
 * "action_reload" until onDestroy unregisters it and finishes the adapter.
 */
package com.lordevan.videotrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.data.VideoListAdapter;
import com.lordevan.videotrim.data.VideoListAdapter_;

/**
 * The start screen: the device's videos grouped by day, or a no-video text. Reloads when the
 * share screen reports a saved video through the "action_reload" broadcast.
 */
public class MainActivity extends BaseActivity {
    ExpandableListView listView;
    View noVideoView;
    VideoListAdapter_ adapter;

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread that
     * drives the list.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView = (ExpandableListView) findViewById(R.id.videoList);
        noVideoView = findViewById(R.id.noVideo);

        adapter = VideoListAdapter_.getInstance_(this);
        adapter.setListView(listView);
        adapter.setOnVideoCountListener(new VideoListAdapter.OnVideoCountListener() {
            @Override
            public void onVideoListLoaded(String date, int count) {
                // Each load hides the empty text and opens every day group; the date and count
                // arguments are not used here.
                noVideoView.setVisibility(View.GONE);
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }

            @Override
            public void onNoVideo() {
                noVideoView.setVisibility(View.VISIBLE);
            }
        });
        listView.setAdapter(adapter);

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity_.with(MainActivity.this).start();
            }
        });
        // Registered after adapter is assigned, so a broadcast cannot reach onReceive while
        // adapter is null.
        registerReceiver(reloadReceiver, new IntentFilter("action_reload"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before the adapter finishes, so no reload can reach a finished adapter.
        unregisterReceiver(reloadReceiver);
        adapter.finish();
        super.onDestroy();
    }
}
