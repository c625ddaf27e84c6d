/*
 * Checks Playlist by itself: how the repeat modes move the current index at both ends of the list,
 * that shuffle keeps the current track and reaches every track, lookup by item and by URI, a save
 * and load round trip through PlaylistLoader, and expansion from the shipped resource arrays. four
 * builds the four-asset list A to D that most tests use.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Four asset tracks a to d. */
    private static Playlist four(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "Four");
        expander.repeatMode = repeatMode;
        return expander.addTracks(new String[]{"a.wav", "b.wav", "c.wav", "d.wav"},
                new String[]{"A", "B", "C", "D"}, new String[]{"", "", "", ""},
                new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatModesDecideTheEndsOfTheList() {
        // OFF at the last index 3: neither a track end nor a manual advance moves, and previous at
        // index 0 stays at 0.
        Playlist off = four(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK repeats index 1 when the track ends, but a manual advance still moves on to 2.
        Playlist one = four(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: from 3 to 0 at a track end, and from 0 back to 3 on
        // previous.
        Playlist all = four(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = four(Playlist.RepeatMode.OFF);
        // Index 2 is C, and C must still be current after shuffling; the loop then advances until
        // advance returns false, and all four indexes must have been reached.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals("C", playlist.getCurrentItem().title);
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
    }

    @Test
    public void tracksAreFoundByItemAndByUri() {
        Playlist playlist = four(Playlist.RepeatMode.OFF);
        // indexOf compares the whole item, so the same URI with another title gives -1, while
        // indexOfUri looks only at the URI.
        assertEquals(2, playlist.indexOf(new AudioItem("C", "", "c.wav", AudioItem.StreamType.ASSET)));
        assertEquals(-1, playlist.indexOf(new AudioItem("Other", "", "c.wav", AudioItem.StreamType.ASSET)));
        assertEquals(2, playlist.indexOfUri("c.wav"));
        assertEquals(-1, playlist.indexOfUri("e.wav"));
        // Neither null nor the empty item counts as the same as a real track.
        assertFalse(AudioItem.isSameTrack(null, playlist.getItem(0)));
        assertFalse(playlist.getItem(0).isSameAs(AudioItem.emptyItem()));
    }

    @Test
    public void savedListLoadsBackAndMatches() throws IOException {
        Playlist playlist = four(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        // The time is read before saving, so a loaded timestamp at or after it shows it was
        // written by this save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // The loaded list must match the saved one and restore current index 1 and ALL_TRACKS,
        // while a list with another key and no tracks must not match.
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.isSameList(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertFalse(loaded.matches(new Playlist.PlaylistExpander("other", "Four").build()));
    }

    @Test
    public void loaderReportsMissingAndBrokenFiles() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A missing file must throw FileNotFoundException and leave the loader marked as failed.
        try {
            loader.load(context, "missing.json");
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        // Writes text that is not JSON into the app's private files; loading it must throw, and
        // createPlaylist then gives null.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "broken.json");
            throw new AssertionError("a broken file must throw");
        } catch (IOException expected) {
            assertNull(loader.createPlaylist(context));
        }
    }

    @Test
    public void shippedArraysExpandTheM3uEntry() {
        // The shipped arrays expand into 6 items; item 4 is an asset, and item 5 is live,
        // shareable and not downloadable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio414461_track_types,
                R.array.Audio414461_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "key";
        Playlist playlist = expander.withResources(context, R.array.Audio414461_track_files,
                R.array.Audio414461_track_titles, R.array.Audio414461_track_descriptions,
                R.array.Audio414461_track_types).build();
        assertEquals(6, playlist.size());
        assertEquals("Chime A", playlist.getItem(3).title);
        assertEquals("tone_chime_b.wav", playlist.getItem(4).uri);
        assertTrue(playlist.getItem(4).isAsset());
        assertTrue(playlist.getItem(5).streamType.isLive());
        assertFalse(playlist.getItem(5).isDownloadable());
        assertTrue(playlist.getItem(5).isShareable());

        // A "playlist" entry whose file is missing makes build return null instead of a list.
        Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("key", "Broken");
        assertNull(broken.addTracks(new String[]{"missing.m3u"}, new String[]{""}, new String[]{""},
                new String[]{"playlist"}).build());
    }
}
