package com.ralronia.alkahefpaset2;

/**
 * One entry of the audio cache: the URL it is kept under, the file it is stored in, whether that
 * file is complete, and the state and progress of its download.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String key;
    String path;
    Status status;
    boolean hasFile;
    int progress;

    CacheItem(String key, String path, Status status, boolean hasFile, int progress) {
        this.key = key;
        this.path = path;
        this.status = status;
        this.hasFile = hasFile;
        this.progress = progress;
    }

    /**
     * The item that stands for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", Status.READY, false, 0);
    }

    public String getPath() {
        return path;
    }

    public Status getStatus() {
        return status;
    }

    public boolean hasFile() {
        return hasFile;
    }

    public int getProgress() {
        return progress;
    }
}
