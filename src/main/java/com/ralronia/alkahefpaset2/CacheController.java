package com.ralronia.alkahefpaset2;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache (AudioCacheService, handed out by ServiceBinder).
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Every later status change of an item is also told to this listener; null stops that.
     */
    void setStatusListener(CacheStatusListener listener);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean hasFile(String key);

    String getItemPath(String key);

    String getItemKey(String key);

    String getCacheDirectory();

    void setItemFlag(String key, boolean value);

    void updateItemProgress(String key, int progress);

    void updateItemProgressStatus(String key, int progress, CacheItem.Status status);

    void updateItemStatus(String key, CacheItem.Status status);
}
