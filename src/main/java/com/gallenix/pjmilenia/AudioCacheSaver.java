/*
 * Saves a cache map that another part of the app registered. AudioCacheService.getCache supplies
 * the map for the requested file name, writeTo puts it in the files folder, and a local broadcast
 * reports SAVED or ERROR with that name. Before the intent is queued, onStartCommand moves the
 * service to the foreground with the shared notification. The notification method builds that
 * notification and creates its channel on Android O and later when the channel is missing.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * files folder. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_ROOT = "com.gallenix.pjmilenia.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.gallenix.pjmilenia.extra.FILENAME";
    private static final String CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater show while they write a cache file. */
    static Notification notification(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is created once, and later
        // calls find it by id and reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing and shows no time, so it cannot be swiped away while a cache
        // file is written.
        return new NotificationCompat.Builder(service, CHANNEL)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super.onStartCommand queues the intent. A service started in the
        // foreground must call startForeground promptly or Android stops it. Every start uses the
        // same notification id.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a file name with no registered map and a failed write are
        // reported the same way.
        String result = "ERROR";
        if (cache != null) {
            try {
                // writeTo writes a .tmp file beside the target and renames it into place, so a
                // failed write never leaves a half-written cache file under this name.
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file name lets a receiver match the result to the save it asked for.
        Intent broadcast = new Intent(BROADCAST_ROOT + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
