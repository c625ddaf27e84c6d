/*
 * Loads a cache file from the app's files folder on the IntentService's worker thread. readFrom
 * parses the file, putCache stores the map under the same file name, and a local broadcast reports
 * LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and the merge flag back.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder and registers the map with
 * AudioCacheService.putCache before it broadcasts LOADED. MERGE_AND_DELETE is echoed, so the
 * cache service can tell a merge from a load.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_ROOT = "com.gallenix.pjmilenia.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.gallenix.pjmilenia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.gallenix.pjmilenia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A null or empty name is reported as ERROR without touching the disk.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try {
                File file = getFileStreamPath(fileName);
                // The map is read with no delete listener.
                AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(file, null));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Every non-null intent ends in exactly one broadcast, errors included, so a receiver
        // waiting on this file name always hears back.
        Intent broadcast = new Intent(BROADCAST_ROOT + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
