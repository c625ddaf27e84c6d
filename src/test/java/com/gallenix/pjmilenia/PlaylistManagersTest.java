/*
 * Runs one load, expand, save and load sequence against the services Audio414461_PlaylistManager
 * and Audio414459_PlaylistManager, and checks that a saved list older than a given age is reported
 * stale. Manager gathers each class's action prefix and static accessors, so one test body serves
 * both. A request starts the service through the application, lets host deliver it, and returns
 * the broadcasts received meanwhile, joined by commas. Each broadcast is recorded as the action
 * text after "broadcast." plus any status extra.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are this text plus a name such as FILENAME, STATUS or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.gallenix.pjmilenia.PlaylistManager.extra.";
    /**
     * Every request names this one file, so the list SAVE writes is the one a later LOAD reads.
     */
    private static final String FILENAME = "manager_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** The broadcasts, as "PLAYLIST_NOT_LOADED NOT_FOUND" and so on. */
    private final List<String> broadcasts = new ArrayList<>();

    /** One manager: its class, its action prefix and its static members. */
    private static final class Manager {
        final Class<?> serviceClass;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        final Supplier<PlaylistStatus> status;

        Manager(Class<?> serviceClass, String prefix, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent, Supplier<PlaylistStatus> status) {
            this.serviceClass = serviceClass;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.status = status;
        }
    }

    /**
     * Audio414461_PlaylistManager gives its prefix through getActionPrefix,
     * Audio414459_PlaylistManager through getPrefix; both read status back with the application
     * context.
     */
    private Manager manager61() {
        return new Manager(Audio414461_PlaylistManager.class, Audio414461_PlaylistManager.getActionPrefix(),
                Audio414461_PlaylistManager::setCurrentPlaylist, Audio414461_PlaylistManager::getCurrentPlaylist,
                () -> Audio414461_PlaylistManager.readStatus(app));
    }

    private Manager manager59() {
        return new Manager(Audio414459_PlaylistManager.class, Audio414459_PlaylistManager.getPrefix(),
                Audio414459_PlaylistManager::setCurrentPlaylist, Audio414459_PlaylistManager::getCurrentPlaylist,
                () -> Audio414459_PlaylistManager.readStatus(app));
    }

    private void listen(Manager manager) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Actions are the prefix plus "broadcast." plus the name; onReceive strips the same
            // length, so the prefix followed by "broadcast.PLAYLIST_SAVED" is recorded as
            // "PLAYLIST_SAVED".
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Starts the manager as the screen does, and lets the host deliver the intent. */
    private String request(Manager manager, Intent intent) {
        // Only broadcasts that arrive after this count are returned, so a LOAD of a missing file
        // yields just "PLAYLIST_NOT_LOADED NOT_FOUND".
        int before = broadcasts.size();
        app.startService(intent);
        host.deliverStarted();
        return String.join(", ", broadcasts.subList(before, broadcasts.size()));
    }

    private Intent intent(Manager manager, String action) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.serviceClass);
        return intent.putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /** As in a new process: the application has just started and no screen has built an expander. */
    private void freshProcess() throws Exception {
        // Clears the static appContext through reflection and reruns onCreate, so the manager must
        // work before any expander exists in this process.
        Field context = Playlist.PlaylistExpander.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        app.onCreate();
    }

    private void loadExpandSaveLoad(Manager manager) throws Exception {
        freshProcess();
        listen(manager);
        // Nothing has been saved yet, so LOAD reports NOT_FOUND in both the broadcast and the
        // stored status.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", request(manager, intent(manager, "LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.get());

        // The seed list is set both as the manager's current list and on the player, so EXPAND has
        // a list to expand and the player can be checked afterwards.
        Playlist seed = new Playlist.PlaylistExpander("manager/key", "Seed").addTracks(new String[]{"tone_low.wav"},
                new String[]{"Low"}, new String[]{""}, new String[]{"asset"}).build();
        manager.setCurrent.accept(seed);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(seed);
        // EXPAND names the four resource arrays; the result must have 6 tracks, keep the seed key
        // "manager/key", and be the same list the player now holds.
        Intent expand = intent(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio414461_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio414461_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio414461_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio414461_track_types);
        assertEquals("PLAYLIST_EXPANDED", request(manager, expand));
        assertEquals(PlaylistStatus.EXPANDED, manager.status.get());
        Playlist expanded = manager.getCurrent.get();
        assertEquals(6, expanded.size());
        assertEquals("manager/key", expanded.id);
        assertTrue(player.getPlaylist().isSameList(expanded));
        // Services are destroyed before SAVE, so saving must not rely on the player still running.
        host.destroyAll();

        assertEquals("PLAYLIST_SAVED", request(manager, intent(manager, "SAVE")));
        assertEquals(PlaylistStatus.SAVED, manager.status.get());

        // Clearing the current list makes LOAD read the file; it must report FRESH and give back
        // the expanded list.
        manager.setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED", request(manager, intent(manager, "LOAD")));
        assertEquals(PlaylistStatus.FRESH, manager.status.get());
        assertTrue(manager.getCurrent.get().isSameList(expanded));
    }

    @Test
    public void audio414461ManagerLoadsExpandsSavesAndLoads() throws Exception {
        loadExpandSaveLoad(manager61());
    }

    @Test
    public void audio414459ManagerLoadsExpandsSavesAndLoads() throws Exception {
        loadExpandSaveLoad(manager59());
    }

    @Test
    public void staleListIsNotLoaded() throws IOException, InterruptedException {
        // Both managers share FILENAME, and each pass saves it again.
        for (Manager manager : new Manager[]{manager61(), manager59()}) {
            listen(manager);
            new Playlist.PlaylistLoader(AudioServiceTest.tones(Playlist.RepeatMode.OFF)).save(app, FILENAME);
            // After a 20 ms wait, the file is older than the 10 ms maximum age, so LOAD must
            // report STALE.
            Thread.sleep(20);
            Intent load = intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", request(manager, load));
            assertEquals(PlaylistStatus.STALE, manager.status.get());
            broadcasts.clear();
        }
    }
}
