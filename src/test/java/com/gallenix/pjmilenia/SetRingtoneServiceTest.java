/*
 * Checks that the ringtone service, started with an asset audio item and a ringtone type, copies
 * the asset into the public folder for that type and makes the copy that type's default, then
 * broadcasts success. If the asset cannot be read, it must instead broadcast an error that names
 * the item. setUp installs MediaStoreHost and registers a local receiver that collects every
 * success or error broadcast. set starts the service, has ServiceHost deliver the start, and
 * returns the newest broadcast.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * set calls deliverStarted on this right after startService and before it reads the broadcast
     * list.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * The receiver from setUp fills this in arrival order, and set reads only the last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaStoreHost mediaStore;

    @Before
    public void setUp() {
        mediaStore = MediaStoreHost.install();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter rejects an intent that carries any category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the three extras, as the screen does. */
    private Intent set(AudioItem item, int type) {
        // AUDIO_FOLDER is sent as an explicit null String, so the key is present but holds no
        // folder.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.gallenix.pjmilenia.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.gallenix.pjmilenia.SetRingtoneService.AUDIO_FOLDER", (String) null)
                .putExtra("com.gallenix.pjmilenia.SetRingtoneService.RINGTONE_TYPE", type));
        host.deliverStarted();
        // If the service sent no broadcast, the index is -1 and get throws
        // IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void eachTypeGetsTheCopiedToneAsItsDefault() throws IOException {
        byte[] tone;
        try (InputStream in = app.getAssets().open("tone_high.wav")) {
            tone = in.readAllBytes();
        }
        AudioItem item = new AudioItem("High tone", "", "tone_high.wav", AudioItem.StreamType.ASSET);
        // types and folders are parallel arrays: types[i] must end up in folders[i], so a ringtone
        // goes to Ringtones and an alarm goes to Alarms.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(item, types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default URI for the type leads to a media store row, and that row's DATA column
            // holds the path of the copied file.
            ContentValues row = mediaStore.row(uri);
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        }
    }

    @Test
    public void unreadableItemGivesError() {
        AudioItem item = new AudioItem("Missing", "", "missing.wav", AudioItem.StreamType.ASSET);
        Intent broadcast = set(item, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcast.getAction());
        assertEquals(app.getString(R.string.unable_to_set_sound, "Missing"),
                broadcast.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // Robolectric starts each test with fresh settings, so a null alarm default shows that the
        // failed set stored nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
