package com.ralronia.alkahefpaset2;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache: items by key (their URL), at most capacity of them. Adding one beyond the
 * capacity drops the oldest item and deletes its file. Worker services read and write it too, so
 * every access is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Shared stand-in for "no map"; AudioCacheService replaces it before use.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    DeleteListener deleteListener;
    CacheController.CacheStatusListener statusListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder that downloaded files are kept in: "audio_cache" in the shared Music folder.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "audio_cache").getPath();
    }

    /**
     * A file in getDirectory() named from the URL: the hash of the whole URL, so that two URLs
     * never share a file, then the URL's last path segment. "http://h/a/song.mp3?x=1" gives
     * "1f3a6b2c_song.mp3".
     */
    String createPath(String url) {
        String name = url;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int pos = name.indexOf(c);
            if (pos >= 0 && pos < end) {
                end = pos;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(url.hashCode());
        return new File(getDirectory(), name.isEmpty() ? hash : hash + "_" + name).getPath();
    }

    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() for a key the cache does not hold.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item == null ? CacheItem.empty()
                : new CacheItem(item.key, item.path, item.status, item.hasFile, item.progress);
    }

    String getKey(String key) {
        return getItem(key).key;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    boolean hasFile(String key) {
        return getItem(key).hasFile;
    }

    void setPath(String key, String path) {
        update(key, null, path, null, null);
    }

    void setHasFile(String key, boolean value) {
        update(key, null, null, value, null);
    }

    void setProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    void setStatus(String key, CacheItem.Status status) {
        update(key, status, null, null, null);
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        update(key, status, null, null, progress);
    }

    /**
     * Sets the given values (null ones are left as they are), adding the item if it is new. The
     * status listener hears of a new item or a changed status.
     */
    private void update(String key, CacheItem.Status status, String path, Boolean hasFile, Integer progress) {
        if (key == null || key.isEmpty()) {
            return;
        }
        boolean statusChanged;
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = items.get(key);
            statusChanged = item == null || (status != null && status != item.status);
            if (item == null) {
                item = new CacheItem(key, "", CacheItem.Status.READY, false, 0);
            }
            if (status != null) {
                item.status = status;
            }
            if (path != null) {
                item.path = path;
            }
            if (hasFile != null) {
                item.hasFile = hasFile;
            }
            if (progress != null) {
                item.progress = progress;
            }
            dropped = put(item);
        }
        deleteFiles(dropped);
        CacheController.CacheStatusListener listener = statusListener;
        if (statusChanged && listener != null) {
            listener.onStatusChanged(key, status != null ? status : CacheItem.Status.READY);
        }
    }

    /**
     * Holds the item and returns those dropped for it, oldest first.
     */
    private List<CacheItem> put(CacheItem item) {
        items.put(item.key, item);
        List<CacheItem> dropped = new ArrayList<>();
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            dropped.add(oldest.next());
            oldest.remove();
        }
        return dropped;
    }

    private void deleteFiles(List<CacheItem> dropped) {
        for (CacheItem item : dropped) {
            File file = new File(item.path);
            if (!item.path.isEmpty() && file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.key, item.path, result);
                }
            }
        }
    }

    /**
     * Copies every item of the other map into this one, replacing those under the same key.
     */
    void merge(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item.key, item.path, item.status, item.hasFile, item.progress));
            }
        }
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : copies) {
                dropped.addAll(put(item));
            }
        }
        deleteFiles(dropped);
    }

    /**
     * Reads a cache file of the app's private files into a new map with no listeners.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read
     */
    static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                String path = in.readUTF();
                boolean hasFile = in.readBoolean();
                String status = in.readUTF();
                int progress = in.readInt();
                try {
                    map.put(new CacheItem(key, path, CacheItem.Status.valueOf(status), hasFile, progress));
                } catch (IllegalArgumentException e) {
                    throw new IOException("unknown status " + status, e);
                }
            }
        }
        return map;
    }

    /**
     * Writes every item, with its key, path, file flag, status and progress, to a cache file of
     * the app's private files.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeBoolean(item.hasFile);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
