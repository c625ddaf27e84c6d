/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent picks
 * the target folder with directoryFor and streams the source from open into a file there.
 * addToMediaStore then replaces any row for that path and returns the new content uri, which
 * becomes the default sound. Any exception along the way turns the single outgoing local broadcast
 * from RINGTONE_SET into ERROR.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: its sound is copied
 * into the shared storage folder for that kind of sound, added to the MediaStore as that kind,
 * and set as the default. RINGTONE_SET tells of success, ERROR with a message of a failed step.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.gallenix.pjmilenia.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * This extra uses its own prefix, not PREFIX, so receivers must read the error text under this
     * exact key.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.gallenix.pjmilenia.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone; a type other than the three that directoryFor knows
        // fails there and ends in an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The success broadcast is made first and the catch block replaces it, so each non-null
        // intent sends exactly one broadcast.
        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A missing item is thrown as an IOException so that it takes the same error path,
            // with an empty title in the message.
            if (item == null) {
                throw new IOException("No track");
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // mkdirs returns false for a folder that already exists, so isDirectory is checked
            // first to keep an existing folder from counting as a failure.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // Both streams are closed when this block ends, so the file is complete before the
            // MediaStore row is added.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The default is changed only after the insert has returned a content uri; a failed
            // copy or insert leaves the old default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
        } catch (IOException | RuntimeException e) {
            // Unchecked failures are caught too, such as the IllegalArgumentException that
            // directoryFor throws for an unknown type.
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
        // A local broadcast carrying CATEGORY_DEFAULT only matches receivers whose IntentFilter
        // lists that category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Takes only the three single RingtoneManager types; any other value, including a combination
     * of flags, throws.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** An asset under the folder, a file on an http(s) server, or anything a resolver opens. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder goes in front of the asset path, so folder "audio" and uri
            // "tone.wav" open "audio/tone.wav". A null or empty folder uses the uri as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        // The scheme comparison ignores case, so "HTTP" and "Https" uris are also read straight
        // from the network.
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return new URL(item.uri).openStream();
        }
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(item.uri));
        }
        InputStream in = getContentResolver().openInputStream(uri);
        // openInputStream can return null; this turns that into an IOException so the caller's
        // error path handles it.
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        return in;
    }

    /** Adds the file to the MediaStore as the given kind of sound, in place of an older row. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // Deleting any row that already has this path keeps repeated settings of the same file
        // from leaving duplicate rows.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // directoryFor has already rejected other types, so exactly one of these three flags is
        // true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // insert returns null when the provider refuses the row; that becomes an IOException, so
        // the default is never set to a null uri.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
