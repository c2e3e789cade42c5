package com.ralronia.alkahefpaset2;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name with
 * AudioCacheService, then reports LOADED, or FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCapacity());
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        report(result, intent);
    }
}
