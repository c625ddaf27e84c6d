package com.gallenix.pjmilenia;

/**
 * The cache entry of one track: whether its file is downloaded, the file's name in the cache
 * folder, and its status.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    /** The playback position that setProgress records, in milliseconds. */
    public int progress;

    /**
     * A new entry: not cached, an empty file name and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, a String or an enum, so changing the copy never changes this
     * entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
