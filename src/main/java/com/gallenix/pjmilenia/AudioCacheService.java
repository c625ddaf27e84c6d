/*
 * Keeps the in-memory audio cache map for the current cache file and drives the separate
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services through
 * intents. Four inner receivers, registered in onCreate and unregistered in onDestroy, turn their
 * local broadcasts into map updates and AudioCache broadcasts for activities. download() marks a
 * key pending, raises activeDownloads and moves the service to the foreground. Each finished,
 * cancelled or failed pending download goes through finishDownload, which saves a changed map and
 * leaves the foreground once the count reaches zero. Maps are exchanged with the loader and saver
 * by file name through a static map. A load of a file that is being saved waits in pendingFile
 * until the save reports back.
 */
package com.gallenix.pjmilenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background service used for downloading audio to the cache. As the
 * progress of the downloads is reported, <code>Intent</code> objects are
 * broadcast to notify interested classes, such as an activity.
 */
public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Receives broadcasts from the AudioCacheUpdater service to update the status
     * of the downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED here follows the SET_DOWNLOADED request that FileDownloaderReceiver sends for
            // a download belonging to a cache file other than the current one. KEY and PATH name
            // the downloaded item.
            if ("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.gallenix.pjmilenia.extra.KEY");

                // A missing or empty key drops the broadcast entirely, so no autoplay is attempted
                // and no DOWNLOADED broadcast is sent.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.gallenix.pjmilenia.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.AUTOPLAY", false);

                    // The autoplay intent is fired before the pending bookkeeping. A PendingIntent
                    // that has been cancelled is skipped, and the rest of the handler still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.gallenix.pjmilenia.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // ignored
                            } // try/catch
                        } // if
                    } //if

                    // Only a key this service counted as pending lowers activeDownloads. Otherwise
                    // listeners are told of the download without touching the counter.
                    if(isPending(key)) {
                        removePending(key);

                        sendDownloaded(key, path);

                        finishDownload();
                    } else {
                        sendDownloaded(key, path);
                    } // if/else
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases a pending key. No AudioCache broadcast is sent
                // for it.
                String key = intent.getStringExtra("com.gallenix.pjmilenia.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);

                    finishDownload();
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation: only a pending key is released,
                // and nothing is broadcast to listeners.
                String key = intent.getStringExtra("com.gallenix.pjmilenia.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);

                    finishDownload();
                } // if
            } // if/else
        } // onReceive
    } // AudioCacheUpdaterReceiver


    /**
     * Receives broadcasts from the FileDownloader service to update the status
     * of the downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stamps this extra with currentFile. "current" is therefore true only when
            // the reply belongs to the cache file in use now, and a missing extra makes it false.
            String file = intent.getStringExtra("com.gallenix.pjmilenia.extra.AUDIO_CACHE_FILENAME");

            boolean current = file != null && file.equals(currentFile);

            if ("com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0) {
                    // The reply is applied to the map when it belongs to the current file, or when
                    // the current map reports the key as ready.
                    if (current || cacheMap.isReady(fromURI)) {
                        String toPath = intent.getStringExtra("com.gallenix.pjmilenia.extra.TO_PATH");

                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

                        // The key is marked pending here as well as in download(). A download that
                        // reports progress without being started through this service is counted
                        // here, so that it still ends with finishDownload.
                        if (!isPending(fromURI)) {
                            activeDownloads++;
                        } // if

                        // The set ignores duplicates. For example, two DOWNLOADING broadcasts for
                        // key K raise activeDownloads from 0 to 1 on the first and leave it at 1
                        // on the second, because K is pending by then.
                        addPending(fromURI);

                        // The downloader's progress is relayed to listeners as an AudioCache
                        // DOWNLOADING broadcast with the same key and target path.
                        sendDownloading(fromURI, toPath);
                    } // if
                } // if
            } // if

            // This is a separate if rather than else-if, but the action strings differ, so only
            // one branch runs per intent.
            if ("com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.isReady(fromURI)) {
                        String toPath = intent.getStringExtra("com.gallenix.pjmilenia.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED status are both recorded in the
                        // current map before listeners are told.
                        cacheMap.setDownloaded(fromURI, true);

                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.gallenix.pjmilenia.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // ignored
                                } // try/catch
                            } // if
                        } //if

                        // This must be computed before removePending, which clears the membership
                        // that isPending tests. A download for the current file finishes even when
                        // its key was never marked pending.
                        boolean finish = current || isPending(fromURI);

                        removePending(fromURI);

                        sendDownloaded(fromURI, toPath);

                        if(finish) {
                            finishDownload();
                        } // if
                    } // if

                    // A download for another cache file is also written into that file by
                    // AudioCacheUpdater. A key that is ready in the current map and belongs to
                    // another file is recorded in both places.
                    if(!current) {
                        String toPath = intent.getStringExtra("com.gallenix.pjmilenia.extra.TO_PATH");

                        //noinspection ConstantConditions
                        if(file == null || file.isEmpty() || fromURI == null || fromURI.isEmpty() ||
                            toPath == null || toPath.isEmpty()) {
                            // If any of the file, key or path is missing, nothing is recorded. A
                            // null file also made current false above.
                            return;
                        } // if

                        // record the download in the cache file it belongs to
                        Intent updateIntent = new Intent("com.gallenix.pjmilenia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if(intent != null) {
                            // All the downloader's extras, including any autoplay flag and intent,
                            // are carried over. The three extras set below then override the file,
                            // key and path.
                            updateIntent.putExtras(intent.getExtras());
                        } // if

                        updateIntent.putExtra("com.gallenix.pjmilenia.extra.AUDIO_CACHE_FILENAME", file);
                        updateIntent.putExtra("com.gallenix.pjmilenia.extra.KEY", fromURI);
                        updateIntent.putExtra("com.gallenix.pjmilenia.extra.PATH", toPath);

                        // ContextCompat uses the foreground-service start on Android O and later,
                        // and a plain start before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    } //if
                } // if
            } else if ("com.gallenix.pjmilenia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.isReady(fromURI)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.gallenix.pjmilenia.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gallenix.pjmilenia.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.gallenix.pjmilenia.extra.TO_PATH");

                        // Only the last path segment is shown. For example, "/data/cache/a.mp3"
                        // becomes "a.mp3".
                        String name = toPath != null ? fileName(toPath) : "";

                        // The byte counts are narrowed to int for the progress bar. For example,
                        // 500000 of 2000000 bytes draws a bar one quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // This uses the same id as startForeground in download(), so each update
                        // replaces the foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    } // if
                } // if
            } // if/else if

            if ("com.gallenix.pjmilenia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.isReady(fromURI)) {
                        // The CANCELLED status is recorded even when the key was not pending. The
                        // counter drops only for a current-file or pending download.
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                        if (current || isPending(fromURI)) {
                            removePending(fromURI);

                            finishDownload();
                        } // if
                    } // if
                } // if
            } // if/else if

           if ("com.gallenix.pjmilenia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.isReady(fromURI)) {
                        // The ERROR status is stored before listeners are told, so a listener that
                        // queries the map sees the failure.
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.gallenix.pjmilenia.extra.ERROR_MESSAGE");

                        if(message != null && message.length() > 0) {
                            // A downloader message is sent in the FILE extra, the same extra that
                            // sendErrorMessage fills with the key. Listeners therefore get text
                            // here and a key there.
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.ERROR");

                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.gallenix.pjmilenia.extra.FILE", message);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // With no message, the generic error with an empty FILE extra is sent.
                            sendError();
                        } // if/else

                        if(current || isPending(fromURI)) {
                            removePending(fromURI);

                            finishDownload();
                        } // if
                    } // if
                } // if
            } // if/else if
        } // onReceive
    } // class FileDownloaderReceiver

    /**
     * Generic error broadcast with an empty FILE extra. It is used when a load, save or download
     * fails without a message of its own.
     */
    final void sendError() {
        // send the error broadcast
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    } // sendError

    /**
     * Receives broadcasts from the AudioCacheLoader service to update the status
     * of the operations to load a cache from disk.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                if(fileName != null && fileName.length() > 0) {
                    // Loads started by mergeAndDelete carry this flag. Their map is folded into
                    // the current cache instead of replacing it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            // The merge changes the current map, so stamping lastChangeTime makes
                            // hasChanged true and the next saveIfChanged writes the merged result.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(fileName);
                        } //if
                    } else if (fileName.equals(currentFile)) {
                        // Passing true merges entries added to the in-memory map while the load
                        // ran into the loaded map, so they are not lost.
                        setCurrentCache(fileName, true);

                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        } // if

                        lastChangeTime = System.currentTimeMillis();

                        sendLoaded(fileName);

                        loadingFile = "";
                    } // if
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                // Only the load this service is tracking is reported as cancelled.
                if(fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);

                    loadingFile = "";
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.MERGE_AND_DELETE", false);

                // A missing merge source is recorded in preferences so that mergeAndDelete skips
                // it next time. A missing normal load is reported as a generic error.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();

                    loadingFile = "";
                } // if/else
            } else if ("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently. Only the tracked normal load is
                // reported.
                if(!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    sendError();

                    loadingFile = "";
                } // if
            } // if/else
        } // onReceive
    } // AudioCacheLoaderReceiver

    /**
     * Receives broadcasts from the AudioCacheSaver service to update the status of
     * the operations to save the cache to disk.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)) {
                    // The save holds the changes made before it started, so a change made while
                    // it ran stays newer than lastSaveTime.
                    lastSaveTime = saveStartTime;

                    sendSaved(fileName);

                    // savingFile must be cleared before startLoader below. Otherwise startLoader
                    // would see the same name still being saved and defer the load into
                    // pendingFile again.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // This starts the load that startLoader held back while the same file was
                        // being saved.
                        startLoader(pendingFile);

                        pendingFile = "";
                    } // if
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is not moved here, so hasChanged stays true and a later
                    // saveIfChanged tries the save again.
                    sendCancelled(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    } // if
                } // if
            } else if ("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)) {
                    // As with a cancellation, lastSaveTime is left unchanged, so the unsaved
                    // changes remain pending for the next saveIfChanged.
                    sendError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    } // if
                } // if
            } // if/else
        } // onReceive
    } // AudioCacheSaverReceiver

    // the current map delete listener implementation
    private AudioCacheMap.DeleteListener deleteListener = (key, path, result) -> {
        // Called by AudioCacheMap with the outcome of a file delete. Success becomes a DELETED
        // broadcast, and failure becomes an ERROR whose message is built from the
        // unable_to_delete_file string and the path.
        if (result) {
            sendDeleted(key, path);
        } else {
            sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        } // if/else
    }; // deleteListener

    /**
     * Tells listeners that the saver finished writing the named cache file. It is only sent for
     * the save this service started.
     */
    void sendSaved(String fileName) {
        // send the saved message
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    } // sendSaved

    /**
     * Sent after a normal load is applied and after a merge succeeds, carrying the loaded file
     * name.
     */
    final void sendLoaded(String fileName) {
        // send the loaded message
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    } // sendLoaded

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so listeners can
     * match deletes against earlier downloads.
     */
    final void sendDeleted(String key, String path) {
        // send the deleted message
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);
        intent.putExtra("com.gallenix.pjmilenia.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    } // sendDeleted

    final void sendCancelled(String fileName) {
        // send the cancelled message
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    } // sendCancelled

    final void sendDownloaded(String key, String path) {
        // send the downloaded message
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);
        intent.putExtra("com.gallenix.pjmilenia.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    } // sendDownloaded

    /**
     * Unlike sendError, this puts the key in FILE and the text in ERROR_MESSAGE.
     */
    final void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.gallenix.pjmilenia.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    } // sendErrorMessage

    private void finishDownload() {
        // The count is clamped so that a finish that was never counted cannot leave it negative.
        // For example, at 1 a finish reaches 0, saves if changed and leaves the foreground. An
        // extra finish at 0 goes to -1, is reset to 0 and repeats the save check and
        // stopForeground.
        activeDownloads--;

        if(activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            // The true argument also removes the download notification.
            stopForeground(true);
        } // if
    } // finishDownload

    void sendDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.DOWNLOADING");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);
        intent.putExtra("com.gallenix.pjmilenia.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    } // sendDownloading

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind. Because onUnbind returns
        // true, later binds go through onRebind.
        return new ServiceBinder<AudioCacheService>(this);
    } // onBind

    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily on
     * the first put, and the saver and loader exchange maps with the service through it by file
     * name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty name is ignored. A null cache removes the entry instead, because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            } // if

            if(cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            } // if/else
        } // if
    } // putCache

    /**
     * Returns null for an empty name, before any put, or when no map is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return null;
        } // if

        if(caches == null) {
            return null;
        } // if

        return caches.get(fileName);
    } // getCache

    // the current file
    private String currentFile = "";

    // the time of the last caches modification
    private long lastChangeTime;

    // the time of the last cache save
    private long lastSaveTime;

    // the time the save under way started
    private long saveStartTime;

    // whether the in-memory cache has changed since it was last saved
    private boolean hasChanged() {
        // Both times start at 0, so this stays false until a status change, load or merge stamps
        // lastChangeTime. For example, a change at 1000 during a save started at 900 leaves
        // lastSaveTime at 900 after SAVED, so this is still true.
        return lastChangeTime > lastSaveTime;
    } // hasChanged

    // the notification builder object
    private NotificationCompat.Builder notificationBuilder;

    // the notification manager
    private NotificationManager notificationManager;

    // the downloader file receiver
    private FileDownloaderReceiver downloaderReceiver;

    // the saver file receiver
    private AudioCacheSaverReceiver saverReceiver;

    // the loader file receiver
    private AudioCacheLoaderReceiver loaderReceiver;

    // the updater file receiver
    private AudioCacheUpdaterReceiver updaterReceiver;

    // the current number of active downloads
    private int activeDownloads;

    // the name of the file being saved. May be empty if no save pending
    private String savingFile;

    // the name of the file being loaded. May be empty if no load is pending
    private String loadingFile;

    // the filename of a pending load
    private String pendingFile = "";

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before the receivers below register and before any
        // send helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // the Notification channel is required for Android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id passed to the notification builder in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        } // if

        // The field initializer has already built a map. A shared EMPTY map is replaced, so this
        // service never writes into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        } // if

        // Routing the map's status changes through statusListener stamps lastChangeTime and
        // broadcasts each change.
        cacheMap.statusListener = statusListener;

        // create the receiver to receive download broadcasts and register it so we get callbacks on the main thread
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADING");

            filter.addAction("com.gallenix.pjmilenia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gallenix.pjmilenia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gallenix.pjmilenia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        } // if

        // create the receiver to receive saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // savingFile has no initializer, so it stays null until this line runs. startSaver and
            // the saver receiver compare names against it.
            savingFile = "";
        } // if



        // create the receiver to receive loader broadcasts and register it so we get callbacks on the main thread
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            // loadingFile likewise starts as null and is set to empty here. startLoader and the
            // loader receiver compare names against it.
            loadingFile = "";
        } // if

        // create the receiver to receive updater broadcasts and register it so we get callbacks on the main thread
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gallenix.pjmilenia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        } // if
    } // onCreate

    /**
     * Created lazily and set back to null when emptied, so isPending treats null as empty. Its
     * members are the keys currently counted in activeDownloads.
     */
    private Set<String> pendingDownloads;

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    } // isPending

    private void addPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        } // if

        pendingDownloads.add(key);
    } // addPending

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if(pendingDownloads.isEmpty()) {
                // Dropping the emptied set frees it. The next addPending creates a new one.
                pendingDownloads = null;
            } // if
        } // if
    } // removePending

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast can reach them after cacheMap is
            // cleared below.
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        } // if

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            // Because savingFile is cleared here, the final saveIfChanged starts a save even when
            // a save of the same file is still running. Its reply will not be received, since this
            // receiver is gone.
            savingFile = "";
        } // if

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFile = "";
        } // if



        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        } // if

        // startSaver puts the map into the static caches before starting the saver, so the saver
        // can still reach it after the field is nulled below.
        saveIfChanged();

        if(cacheMap != null) {
            // The map may stay in the static caches, so detaching the listeners stops it from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;

            cacheMap.deleteListener = null;
        } // if

        cacheMap = null;

        super.onDestroy();
    } // onDestroy

    /**
     * Save the cache only if it has changed
     */
    private void saveIfChanged() {
        // Saves the current file only when something changed after the last completed save. An
        // empty currentFile makes startSaver return without saving.
        if (hasChanged()) {
            long now = System.currentTimeMillis();

            saveCache(currentFile, now);
        } // if
    } // saveIfChanged

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

    } // onLowMemory

    /**
     * Writes a "notfound_" flag keyed by the file name into the private "AudioCacheService"
     * preferences. mergeAndDelete reads the same key, and apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putBoolean("notfound_" + key, true);

                    editor.apply();
                } // if
            } // if
        } // if
    } // markNotFound

    /**
     * Returns false for an empty name, for the current file, or when no loaded map is stored under
     * the name. Otherwise the loaded map takes over as the current cache.
     */
    private boolean mergeCache(String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return false;
        } // if

        if(fileName.equals(currentFile)) {
            return false;
        } // if

        AudioCacheMap cache = getCache(fileName);

        if(cache == null) {
            return false;
        } // if

        // The listeners are attached before the merge, so status changes in the loaded map reach
        // this service.
        cache.deleteListener = deleteListener;

        cache.statusListener = statusListener;

        if (cache != cacheMap && cacheMap != null) {
            // The current in-memory entries are merged into the loaded map, which then becomes the
            // current cache.
            cache.merge(cacheMap);
        } // if

        cacheMap = cache;

        // The combined map is stored under the current file name, so the next save writes it to
        // that file.
        AudioCacheService.putCache(currentFile, cacheMap);

        File file = getFileStreamPath(fileName);

        String path = file.getAbsolutePath();

        if(file.exists()) {
            // The source cache file is deleted in the background, and the result of the delete is
            // ignored.
            new FileDeleteTask(result -> {

            }).execute(path);
        } // if

        // The source is marked not found, so a later mergeAndDelete for the same name returns
        // early instead of loading it again.
        markNotFound(this, fileName);

        AudioCacheService.putCache(fileName, null);

        return true;
    } // mergeCache

    /**
     * With no stored map, an empty map is registered and a load is started. The later LOADED calls
     * this again with continuing true, which finds the map and merges in entries made during the
     * load. switchCache passes false when leaving a named file, whose map it has just saved.
     */
    private void setCurrentCache(String fileName, boolean continuing) {
        AudioCacheMap cache = getCache(fileName);

        if(cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);

            cacheMap.statusListener = statusListener;

            putCache(fileName, cacheMap);

            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;

            cache.statusListener = statusListener;

            if (continuing) {
                if (cacheMap != null && cache != cacheMap) {
                    cache.merge(cacheMap);
                } // if
            } // if

            this.cacheMap = cache;
        } // if/else

        // The current file name is set in both branches, after the map has been chosen.
        this.currentFile = fileName;
    } // setCurrentCache

    /**
     * Empty names and a repeat of the load already under way are ignored.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        } // if

        if (fileName.equals(loadingFile)) {
            return;
        } // if

        // A load of the file being saved waits in pendingFile until the save ends.
        if (fileName.equals(savingFile)) {
            pendingFile = fileName;

            return;
        } // if

        Intent loader = new Intent(this, AudioCacheLoader.class);

        loader.putExtra("com.gallenix.pjmilenia.extra.FILENAME", fileName);

        // loadingFile is set before the start, because the loader receiver compares every reply
        // against it.
        loadingFile = fileName;

        startService(loader);

        // A deferred load that starts directly clears its pending marker here.
        if(fileName.equals(pendingFile)) {
            pendingFile = "";
        } // if
    } // startLoader

    /**
     * Saves whichever map is current, under the given file name.
     */
    private void saveCache(String fileName, long now) {
        startSaver(fileName, cacheMap);
    } // saveCache

    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        } // if

        if(cache == null) {
            return;
        } // if

        // Only one save per file is in flight at a time, and a second request while it runs is
        // dropped. Changes made meanwhile stay newer than saveStartTime, so saveIfChanged writes
        // them later.
        if (fileName.equals(savingFile)) {
            return;
        } // if

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is placed in the static caches before the saver starts, so the saver can fetch
        // it by name.
        putCache(fileName, cache);

        intent.putExtra("com.gallenix.pjmilenia.extra.FILENAME", fileName);

        savingFile = fileName;

        // The start time is stamped now so that a SAVED reply can set lastSaveTime to it.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    } // startSaver

    /**
     * Handles the start, save, load, download and delete actions sent to the
     * service.
     * <p/>
     * Always returns {@link android.app.Service#START_NOT_STICKY}, so the
     * service is not restarted automatically.
     *
     * @param intent the Intent supplied to {@link android.content.Context#startService}
     * @param flags additional data about this start request
     * @param startId a unique integer representing this specific request to start
     *
     * @return {@link android.app.Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unrecognized action does nothing. Every path returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.gallenix.pjmilenia.AudioCache.action.START") ) {
            // nothing to do
        } else if (action.equals("com.gallenix.pjmilenia.AudioCache.action.SAVE_CACHE") ) {
            String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

            // An empty FILENAME falls back to currentFile. If both are empty, startSaver returns
            // without saving.
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            } // if

            // When ONLY_IF_CHANGED is true, the save runs only while hasChanged reports unsaved
            // changes.
            boolean ifChanged = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.ONLY_IF_CHANGED", false);

            if (!ifChanged || hasChanged()) {
                saveCache(fileName, System.currentTimeMillis());
            } // if
        } else if (action.equals("com.gallenix.pjmilenia.AudioCache.action.LOAD_CACHE") ) {
            String fileName = intent.getStringExtra("com.gallenix.pjmilenia.extra.FILENAME");

            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            } // if

            startLoader(fileName);
        } else if (action.equals("com.gallenix.pjmilenia.AudioCache.action.SET_ITEM") ) {
            // nothing to do
        } else if (action.equals("com.gallenix.pjmilenia.AudioCache.action.DOWNLOAD")) {
            // download a file to the cache

            // get the parameters
            String fromURI = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gallenix.pjmilenia.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.gallenix.pjmilenia.extra.AUTOPLAY_INTENT");    // the intent to autoplay the file if autoplay

            // The overwrite and autoplay flags and the autoplay intent are passed through from the
            // intent. download() reports its outcome only through broadcasts here.
            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.gallenix.pjmilenia.AudioCache.action.DELETE")) {
            // delete the file from the cache
            String key = intent.getStringExtra("com.gallenix.pjmilenia.extra.FROM_URI");

            // The boolean result is not used in this path; outcomes reach listeners through
            // broadcasts.
            deleteCache(key);
        } // if/else if

        return START_NOT_STICKY;
    } // onStartCommand

    /**
     * The setters below delegate to the current map. They become no-ops after onDestroy clears
     * cacheMap.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        } // if
    } // setProgress

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        } // if
    }// setStatus

    @Override
    public final void setDownloadedFlag(String key, boolean downloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        } // if
    } // setDownloadedFlag

    /**
     * Delete the specified item from the cache
     *
     * @param key the item to remove
     */
    @Override
    public final boolean deleteCache(final String key) {
        // Returns false for no map, an empty key, no connectivity, or a key not in the cache. It
        // returns true otherwise, even before the asynchronous delete has finished.
        if(cacheMap != null && key != null && key.length() > 0) {
            // delete the cached file for the key
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isInCache(key)) {
                    final String path = cacheMap.getPath(key);

                    if(path == null || path.length() <= 0) {
                        // An item with no path is reported as handled without changing the map.
                        return true;
                    } // if

                    File file = new File(path);

                    if(file.exists()) {
                        // The map is reset to READY and not downloaded only after the file delete
                        // succeeds. A failure leaves the entry marked downloaded. The map is held
                        // here, as the field is cleared if the service is destroyed meanwhile.
                        final AudioCacheMap map = cacheMap;

                        new FileDeleteTask(result -> {
                            if (result) {
                                map.setDownloaded(key, false);

                                map.setStatus(key, CacheItem.Status.READY);

                                sendDeleted(key, path);
                            } else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            } // if/else
                        }).execute(path);
                    } else {
                        // When the file is already gone, the entry is reset right away and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(key, false);

                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    } // if/else

                    return true;
                } // if
            } // if
        } // if

        return false;
    } // deleteCache

    @Override
    public final boolean downloadFile(String key) {
        // Plain download: the cached file is reused when present, and nothing is autoplayed.
        return download(key, false, false, null);
    } // downloadFile

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without starting a second download or raising the
        // counter.
        if(isPending(key)) {
            return true;   // download in progress
        } // if

        if (cacheMap != null && key != null && key.length() > 0) {
            boolean exists = false;

            // Without overwrite, an item whose file still exists is set READY and reported as
            // ALREADY_IN_CACHE. If the file is missing, the method falls through to a new
            // download.
            if(!overwrite) {
                if (cacheMap.isInCache(key)) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);

                    exists = file.exists();

                    if(exists) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);

                        Intent intent = new Intent();

                        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.ALREADY_IN_CACHE");

                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);
                        intent.putExtra("com.gallenix.pjmilenia.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(intent);

                        return true;
                    } // if
                } // if
            } // if

            // With no connection, the method returns false and leaves the item's status unchanged.
            if(ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());

                dir.mkdirs();

                // The generated name is stored before getPath is called, so the TO_PATH sent below
                // points at the new file.
                String fileName = cacheMap.makeFileName(key);

                cacheMap.setFileName(key, fileName);

                Intent download = new Intent(this, FileDownloader.class);

                download.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);

                String path = cacheMap.getPath(key);

                download.putExtra("com.gallenix.pjmilenia.extra.TO_PATH", path);
                download.putExtra("com.gallenix.pjmilenia.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.gallenix.pjmilenia.extra.AUTOPLAY", autoplay);
                // The current file name is stamped on the request so that FileDownloaderReceiver
                // can tell whether the reply belongs to the cache still in use.
                download.putExtra("com.gallenix.pjmilenia.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("com.gallenix.pjmilenia.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null) {
                    download.putExtra("com.gallenix.pjmilenia.extra.AUTOPLAY_INTENT", autoplayIntent);
                } // if

                // The downloader is always told not to overwrite. The overwrite parameter only
                // skips the in-cache check above.
                download.putExtra("com.gallenix.pjmilenia.extra.OVERWRITE", false);

                // Listing text/html as unacceptable lets the downloader refuse an HTML page served
                // in place of audio.
                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable.add("text/html");

                download.putStringArrayListExtra("com.gallenix.pjmilenia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // create the notification so the service can be moved to the foreground
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter is raised only for a download that is started, after the checks
                // above. Each later DOWNLOADED, CANCELLED or ERROR for a pending key lowers it once
                // through finishDownload.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, n);

                startService(download);

                // Marking the key pending lets repeat calls return early, and lets the later
                // DOWNLOADING broadcast skip a second increment.
                addPending(key);

                return true;
            } // if
        } // if

        return false;
    } // download

    @Override
    public final boolean isReady(String key) {
        if(cacheMap != null) {
            return cacheMap.isReady(key);
        } // if

        return false;
    } // isReady

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The pending set and the counter
        // change later, when the downloader's CANCELLED broadcast arrives.
        if(cacheMap == null || key == null || key.length() <= 0) {
            return;
        } // if

        CacheItem.Status status = cacheMap.getStatus(key);

        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.gallenix.pjmilenia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.gallenix.pjmilenia.extra.FROM_URI", key);
            intent.putExtra("com.gallenix.pjmilenia.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.gallenix.pjmilenia.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        } // if
    } // cancelDownload

    @Override
    public final boolean isInCache(String key) {
        if(cacheMap != null) {
            return cacheMap.isInCache(key);
        } // if

        return false;
    } // isInCache

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }

        // Returns an empty path once the map has been cleared.
        return "";
    }

    /**
     * Convenience method to retrieve a CacheItem object from the cache
     * @param key   the key associated with the item to retrieve
     * @return the CacheItem object
     * @see CacheItem
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        } // if

        // Callers receive an empty item instead of null when no map is present.
        return CacheItem.empty();
    } // getCacheItem

    @Override
    public final void switchCache(final String fileName) {
        // Switching to the current file does nothing. Leaving a named file stores and saves its
        // map, then switches without merging. With no named current file, the switch merges the
        // existing entries into the new cache. After onDestroy, when there is no map, it switches
        // without merging.
        if(fileName.length() <= 0) {
            return;
        } // if

        if(cacheMap != null) {
            if(fileName.equals(currentFile)) {
                return;
            } // if

            if(currentFile != null && currentFile.length() > 0) {
                // flush out the cache
                AudioCacheService.putCache(currentFile, cacheMap);

                long now = System.currentTimeMillis();

                saveCache(currentFile, now);

                setCurrentCache(fileName, false);
            } else {
                setCurrentCache(fileName, true);
            } // if
        } else {
            setCurrentCache(fileName, false);
        } // if
    } // switchCache

    @Override
    public final void mergeAndDelete(String source) {
        // Does nothing for a source already marked not found or for the current file. Otherwise it
        // starts a merge load whose result AudioCacheLoaderReceiver passes to mergeCache.
        if(source.length() <= 0) {
            return;
        } // if

        boolean notFound = false;

        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + source, false);
        } // if

        if(notFound) {
            return;
        } // if

        if(source.equals(currentFile)) {
            return;
        } // if

        // loadingFile is not set for this load, so it does not displace or block the tracking of a
        // normal load.
        Intent loader = new Intent(this, AudioCacheLoader.class);

        loader.putExtra("com.gallenix.pjmilenia.extra.FILENAME", source);

        loader.putExtra("com.gallenix.pjmilenia.extra.MERGE_AND_DELETE", true);

        startService(loader);
    } // mergeAndDelete

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    } // onTaskRemoved

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks for onRebind on later binds.
        return true;
    } // onUnbind

    /**
     * statusListener forwards each status change to this listener when it is set.
     */
    private CacheHandle.StatusListener listener;

    private CacheHandle.StatusListener statusListener = (key, status) -> {
        // Every map status change counts as a modification, so hasChanged becomes true and the
        // next saveIfChanged writes the map.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();

        intent.setAction("com.gallenix.pjmilenia.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent by its enum name, and the key goes in the FILE extra.
        intent.putExtra("com.gallenix.pjmilenia.extra.STATUS", status.name());

        intent.putExtra("com.gallenix.pjmilenia.extra.FILE", key);

        this.broadcastManager.sendBroadcast(intent);

        if(listener != null) {
            listener.onStatusChanged(key, status);
        } // if
    }; // statusListener

    /**
     * Get the builder for notifications. This sets up the defaults as appropriate.
     * @return the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is created lazily and reused for the foreground notification and for
        // every progress update. setOnlyAlertOnce keeps repeated updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        } // if

        return notificationBuilder;
    } // getNotificationBuilder

    /**
     * Instance initializers run in textual order, so deleteListener is already set when this map
     * is built. Its statusListener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Assigned in onCreate. Every send helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Keeps the text after the last '/' or, when there is none, after the last backslash. For
     * example, "dir/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and null gives "".
     */
    private static String fileName(String name) {
        if(name == null) {
            return "";
        } // if

        int index = name.lastIndexOf('/');

        if (index < 0) {
            index = name.lastIndexOf('\\');
        } // if

        if (index >= 0) {
            name = name.substring(index + 1);
        } // if

        return name;
    } // fileName
} // class AudioCacheService
