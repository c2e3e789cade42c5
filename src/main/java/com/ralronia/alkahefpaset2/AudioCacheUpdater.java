package com.ralronia.alkahefpaset2;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a download that ended after the active cache file changed. The
 * item KEY is marked downloaded, with its file at PATH, in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the file as read), and the file is written. Reports
 * SAVED, ERROR or CANCELLED with the request's extras, so that its autoplay request survives.
 * Started with startForegroundService.
 */
public class AudioCacheUpdater extends CacheWorker {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.ralronia.alkahefpaset2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setPath(key, path);
            map.setHasFile(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        report(result, intent);
    }
}
