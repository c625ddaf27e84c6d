/*
 * Drives the launched screen through its views, menus and context menus the way a user would, and
 * checks what it shows along with the state of the player service. Each helper that acts on the
 * screen asks the host to settle afterwards, so the assertions that follow see the effects of the
 * action. Rows are read by child index from the recycler, and the tests rely on the order of the
 * six shipped entries, with the stream at index 5.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen used as a person would, from the start command's launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class Audio414461Test {
    /**
     * A new host and screen are made before each test and closed after it, so no test sees
     * another's player or list state.
     */
    private AppHost host;
    private Audio414461 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        screen = (Audio414461) host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * getChildAt counts laid-out children, so this position matches the list index only while
     * every row fits on the screen, which the fixed w360dp-h740dp size allows.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Opens a row's context menu and chooses an entry, as the window passes it to the screen. */
    private void contextMenu(int position, int titleRes) {
        // The builder collects the entries that the row's context-menu creation adds, and they are
        // then matched by their displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                // The entry goes to onMenuItemSelected with FEATURE_CONTEXT_MENU, which is the
                // path the window takes for a context-menu choice.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.settle();
                return;
            }
        }
        // Fails when no entry carries the title, so a removed or renamed entry shows up as a clear
        // error.
        throw new AssertionError("no context menu entry " + screen.getString(titleRes));
    }

    private AudioService player() {
        return host.services.service(AudioService.class);
    }

    @Test
    public void listShowsTheShippedTracksWithTheM3uExpanded() {
        String[] titles = {"Low tone", "Middle tone", "High tone", "Chime A", "Chime B", "Local stream"};
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Launching alone must have expanded the M3U entry and saved the list, leaving the
        // manager's stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio414461_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        host.settle();
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Middle tone", text(R.id.track_title));
        // The total reads "0:03" because TimeFormatter shows whole seconds as m:ss for the
        // three-second tone.
        assertEquals("0:03", text(R.id.time_total));
        // After 1500 ms, 1500 / 1000 = 1 second, so the current time reads "0:01" and not "0:02".
        host.pass(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPausePlaySkipAndStop() {
        row(0).performClick();
        host.settle();
        click(R.id.pause);
        // Each control is checked against the player service's state as well as the play and pause
        // buttons.
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarMovesThePlayer() {
        row(2).performClick();
        host.settle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true acts like a user drag to 2000 ms, which
        // should seek the player and show "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() throws Exception {
        click(R.id.indicator_shuffle);
        // Each indicator tap confirms its new mode with a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        // The restarted screen has to read shuffle and repeat back from stored settings.
        screen = (Audio414461) host.restart();
        // A PopupMenu is used here only to get an empty Menu to fill through the screen's own
        // options-menu callbacks.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The player is checked only after a track starts, when the stored modes must have reached
        // it.
        row(0).performClick();
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void shareSendsTheTrack() {
        // The stream row's share text contains its URL, while the asset's text below contains only
        // the title.
        contextMenu(5, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Local stream http://localhost:8000/", share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        host.settle();
        menu(R.id.share);
        assertEquals("Listening to Low tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String shownInfoTitle() throws InterruptedException {
        // The info lookup runs off the main thread, so this polls for up to 20 seconds, settling
        // the host between checks, until the screen flags that the dialog is showing.
        long deadline = System.currentTimeMillis() + 20000;
        while (!screen.showingTrackInfo && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            host.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void trackInfoForAnAsset() throws InterruptedException {
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(shownInfoTitle().startsWith("Low tone"));
        assertEquals("A three-second tone at 330 Hz.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.description_text)).getText().toString());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so this screen is new. */
    @Test
    public void trackInfoForTheStream() throws InterruptedException {
        contextMenu(5, R.string.audio_context_menu_track_info);
        assertTrue(shownInfoTitle().startsWith("Local stream"));
    }

    @Test
    public void setAsRingtone() {
        // External storage must be mounted for the public ringtone folder to be usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(2, R.string.audio_context_menu_ringtone);
        // Setting a ringtone first asks for write permission and does not write anything until the
        // grant arrives.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered under request code 1, and the test expects the screen to continue
        // the ringtone request from there.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // A default under the media content uri shows that the file went into the MediaStore and
        // was set as the ringtone.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)
                .toString().startsWith("content://media/external/audio/media/"));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // deleteFile returning true confirms the saved list existed. With the list also cleared
        // from memory, refresh has to expand the list again from the shipped entries.
        assertTrue(screen.deleteFile(Audio414461.PLAYLIST_FILENAME));
        Audio414461_PlaylistManager.setCurrentPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio414461_PlaylistManager.readStatus(screen));
        assertEquals(6, Audio414461_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(screen.getFileStreamPath(Audio414461.PLAYLIST_FILENAME).exists());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void gotoCurrentTrackGivesItsToast() {
        menu(R.id.goto_current_track);
        // With nothing played yet, the menu entry gives only a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
