package com.ralronia.alkahefpaset2;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, then reports SAVED, or ERROR (no
 * such map, or the write failed) or CANCELLED. Started with startForegroundService.
 */
public class AudioCacheSaver extends CacheWorker {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        report(result, intent);
    }
}
