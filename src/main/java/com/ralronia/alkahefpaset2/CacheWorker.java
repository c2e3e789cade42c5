package com.ralronia.alkahefpaset2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's worker services share: a request stopped mid-way (the service destroyed while
 * it works) ends CANCELLED, and every result goes back by local broadcast with the request's
 * extras.
 */
abstract class CacheWorker extends IntentService {
    static final String EXTRA = "com.ralronia.alkahefpaset2.extra.";

    private final String broadcastPrefix;
    private final int notificationId;
    volatile boolean cancelled;

    /**
     * @param name           the worker's class name, such as "FileDownloader"; its broadcasts are
     *                       "com.ralronia.alkahefpaset2.FileDownloader.broadcast.X"
     * @param notificationId for the workers started with startForegroundService: the id of the
     *                       notification, on AudioCacheService's "audio_cache" channel, that keeps
     *                       them in the foreground; 0 for the others
     */
    CacheWorker(String name, int notificationId) {
        super(name);
        broadcastPrefix = "com.ralronia.alkahefpaset2." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final void report(String result, Intent request) {
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
