/*
 * Handles SET_DOWNLOADED intents one at a time on the IntentService worker thread. It takes the
 * cache that AudioCacheService holds for the given file name, or reads that cache from the app's
 * private file, or starts an empty one. It marks KEY as downloaded under the file name taken from
 * PATH and writes the cache back. It then broadcasts SAVED or ERROR locally. Each start command
 * first puts the service in the foreground.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the file at PATH
 * becomes the downloaded file of KEY in the cache AUDIO_CACHE_FILENAME, which is then saved.
 * SAVED echoes AUTOPLAY and AUTOPLAY_INTENT, so the cache service can start playback.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.gallenix.pjmilenia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_ROOT = "com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_CACHE_FILENAME = "com.gallenix.pjmilenia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.gallenix.pjmilenia.extra.KEY";
    private static final String EXTRA_PATH = "com.gallenix.pjmilenia.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.gallenix.pjmilenia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.gallenix.pjmilenia.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start goes to the foreground with the notification that AudioCacheSaver builds,
        // before the base class queues the intent for the worker thread.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action ends here without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // This stays ERROR unless every step through writeTo succeeds, so a missing extra or an
        // IOException both end in an ERROR broadcast.
        String result = "ERROR";
        // An empty file name is refused, but an empty key or path is accepted.
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                // A cache that AudioCacheService already holds is changed in place, so the holder
                // sees the update without rereading the file.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.readFrom(file, null);
                    } catch (FileNotFoundException e) {
                        // With no file yet, an empty cache is used, and writeTo below then creates
                        // the file.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is stored; for example "/data/x/song.mp3" gives
                // "song.mp3".
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is BROADCAST_ROOT followed by SAVED or ERROR, and the key and path are echoed
        // even when they are null.
        Intent broadcast = new Intent(BROADCAST_ROOT + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        // Autoplay defaults to false when the extra is absent; the pending intent is copied only
        // when one was passed.
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
