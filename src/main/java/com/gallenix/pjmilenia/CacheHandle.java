package com.gallenix.pjmilenia;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: the state of each track, keyed by its URI,
 * its download and deletion, and which cache file is current.
 */
public interface CacheHandle {

    /**
     * Told of a track's new status, keyed, like the other methods, by the track's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * progress is the playback position in milliseconds, as CacheItem.progress holds it.
     */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setDownloadedFlag(String key, boolean downloaded);

    boolean deleteCache(String key);

    boolean downloadFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isReady(String key);

    void cancelDownload(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    CacheItem getCacheItem(String key);

    void switchCache(String fileName);

    void mergeAndDelete(String source);
}
