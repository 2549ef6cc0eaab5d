/*
 * Listens on the default EventBus for Size events and maps them to an ongoing foreground
 * notification. A width of 1 starts it at 0, a width of 3 sets its progress bar to height out of
 * 100, and any other width drops the builder and leaves the foreground state, removing the
 * notification. The builder is created once per encoding run and reused for each progress update,
 * and notification ID 1000 is shared by the cancel in onCreate and by startForeground. The service
 * accepts no binding, so it is driven only by start intents and events.
 */
package com.lordevan.videotrim.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.model.Size;
import com.lordevan.videotrim.util.StoreLauncher;

import de.greenrobot.event.EventBus;

/**
 * Keeps the app in the foreground with a progress notification while Size events report
 * encoding.
 */
public class EncodingService extends Service {
    private static final String TAG = "a";
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification with ID 1000 still shown from an earlier run before new events
        // arrive.
        nm.cancel(1000);
        // Registration makes EventBus deliver Size events to onEvent; the matching unregister in
        // onDestroy stops delivery to a destroyed service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onEvent(Size event) {
        if (event.width == 1) {
            Log.i(TAG, "Start Encoding");
            showNotification(0);
        } else if (event.width == 3) {
            Log.i(TAG, "Encoding in progress");
            showNotification(event.height);
        } else {
            Log.i(TAG, "End encoding");
            // Nulling the builder makes the next start event build a fresh notification with its
            // ticker again.
            notificationBuilder = null;
            stopForeground(true);
        }
    }

    private void showNotification(int progress) {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setSmallIcon(R.drawable.ticker_icon)
                    .setTicker(getString(R.string.service_encoding_start))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.service_encoding_progress));

            // Tapping the notification fires this launch intent; FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing PendingIntent with request code 1001.
            Intent intent = StoreLauncher.getLaunchIntent(this, getPackageName());

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

        }

        // The maximum of 100 means progress is read as a percentage; false keeps the bar
        // determinate.
        notificationBuilder.setProgress(100, progress, false);
        // Calling startForeground again with the same ID updates the shown notification in place.
        startForeground(1000, notificationBuilder.build());
    }
}
