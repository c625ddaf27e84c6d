/*
 * Drives AudioService and SoundboardService under Robolectric through their start intents, focus
 * callbacks and the main looper, and checks playback state, the current track and the local
 * broadcasts sent. setUp makes every shadow media player report a 5000 ms track and records each
 * broadcast as a short string in events, so tests can assert on what was sent and in what order.
 * Each test builds a service with bound, sends actions through send, which calls onStartCommand
 * and then drains the main looper, and reads state afterwards. finishTrack moves the looper clock
 * past the track length to make a track end.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that every shadow player reports; finishTrack waits this plus 100 ms
     * so that the track's completion fires.
     */
    private static final int DURATION = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts, as "STATE_CHANGED Playing", "POSITION_CHANGED 1200" and so on. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source gets a 5000 ms duration and no preparation delay, so preparation
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match, because every category of an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot of the action, so an action ending in
                // ".STATE_CHANGED" becomes "STATE_CHANGED"; the state and seek position are then
                // appended after a space, giving "STATE_CHANGED Playing" or "POSITION_CHANGED
                // 1200".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra("com.gallenix.pjmilenia.extra.STATE");
                if (state != null) {
                    name += " " + state;
                }
                // hasExtra is checked first, so a broadcast without a position does not get a " 0"
                // suffix from the default value.
                if (intent.hasExtra("com.gallenix.pjmilenia.extra.SEEK_POSITION")) {
                    name += " " + intent.getIntExtra("com.gallenix.pjmilenia.extra.SEEK_POSITION", 0);
                }
                events.add(name);
            }
        }, filter);
    }

    /**
     * Three asset tracks, Low, Middle and High, at indexes 0 to 2; PlaylistManagersTest also saves
     * this list as a file.
     */
    static Playlist tones(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("tones", "Tones");
        expander.repeatMode = repeatMode;
        return expander.addTracks(new String[]{"tone_low.wav", "tone_middle.wav", "tone_high.wav"},
                new String[]{"Low", "Middle", "High"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"}).build();
    }

    /** The service created and bound as Android does it, with the caller's playlist set. */
    private <T extends AudioService> T bound(Class<T> serviceClass, Playlist playlist) {
        T created = Robolectric.buildService(serviceClass).create().get();
        // The playlist is set through the instance the binder hands out, as a bound client would
        // reach it.
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).service.get();
        service.setPlaylist(playlist);
        return created;
    }

    /**
     * A negative trackIndex leaves the extra out, for actions that work on the current track; idle
     * then runs the callbacks and broadcasts the command posted.
     */
    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs only the main-looper tasks that are already due; tasks delayed by the track length wait
     * for finishTrack.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        AudioService service = bound(AudioService.class, tones(Playlist.RepeatMode.OFF));
        // Index 1 selects Middle; both Preparing and Playing must have been broadcast, and a
        // foreground notification posted.
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle", service.getCurrentItem().title);
        assertEquals(DURATION, service.getDuration());
        assertTrue(events.contains("TRACK_CHANGED"));
        assertTrue(events.containsAll(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle", service.getCurrentItem().title);

        // With repeat OFF, moving from Middle at index 1 stays inside the list: next goes to High
        // at 2, and prev goes back to 1.
        send(service, service.getNextAction(), -1);
        assertEquals("High", service.getCurrentItem().title);
        send(service, service.getPrevAction(), -1);
        assertEquals("Middle", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // seekTo is called directly rather than through an intent, so idle is needed before the
        // seek completes and POSITION_CHANGED 1200 is broadcast.
        service.seekTo(1200);
        idle();
        assertEquals(1200, service.getPosition());
        assertTrue(events.contains("POSITION_CHANGED 1200"));

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stopped must be the last broadcast, after anything else that stopping triggered.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Advances the looper clock by 5100 ms, past the 5000 ms length, so the player completes and
     * the service handles the end of the track.
     */
    private static void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = bound(AudioService.class, tones(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 1);
        // With OFF, starting at Middle, the first end moves on to High; the second end falls on
        // the last track, so playback stops.
        finishTrack();
        assertEquals("High", service.getCurrentItem().title);
        finishTrack();
        assertTrue(service.isStopped());

        service = bound(AudioService.class, tones(Playlist.RepeatMode.ONE_TRACK));
        send(service, service.getPlayAction(), 2);
        // ONE_TRACK replays High at index 2 instead of moving on.
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("High", service.getCurrentItem().title);

        service = bound(AudioService.class, tones(Playlist.RepeatMode.ALL_TRACKS));
        send(service, service.getPlayAction(), 2);
        // ALL_TRACKS wraps from High at index 2 to Low at index 0.
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Low", service.getCurrentItem().title);
    }

    @Test
    public void trackThatCannotBePreparedGivesErrorAndFocusBack() {
        // The shadow player throws this IOException when it is given this URL, so only the second
        // track fails while the asset plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("http://localhost/broken.wav")),
                new IOException("broken"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("broken", "Broken");
        Playlist playlist = expander.addTracks(new String[]{"tone_low.wav", "http://localhost/broken.wav"},
                new String[]{"Low", "Broken"}, new String[]{"", ""}, new String[]{"asset", "url"}).build();
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        // Focus is held while Low plays; skipping to the broken track must stop playback,
        // broadcast ERROR, show the error title naming "Broken" and give focus back.
        assertEquals(AudioService.FocusState.Focused, service.audioFocusState);
        send(service, service.getNextAction(), -1);
        assertTrue(service.isStopped());
        assertTrue(events.contains("ERROR"));
        assertEquals(app.getString(R.string.audio_error_playing, "Broken"), service.getTrackTitle());
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocusState);
    }

    @Test
    public void losingFocusPausesAndRegainingResumes() {
        AudioService service = bound(AudioService.class, tones(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.FocusState.Focused, service.audioFocusState);
        // A transient loss pauses playback, and the gain that follows resumes it because the pause
        // came from the loss.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(service.isPlaying());

        // After a pause the user asked for, a later focus gain must leave the service paused.
        send(service, service.getPauseAction(), -1);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardAnswersItsActionsAndHoldsFocusOnce() {
        SoundboardService service = bound(SoundboardService.class, tones(Playlist.RepeatMode.OFF));
        // The count lives in an array so the anonymous subclass can change it; the helper is
        // replaced before the first PLAY so every focus request is counted.
        int[] requests = {0};
        service.audioFocusHelper = new AudioFocusHelper(service) {
            @Override
            boolean requestFocus(AudioFocusRequest request) {
                requests[0]++;
                return super.requestFocus(request);
            }
        };
        // Soundboard actions use this prefix rather than the getters of AudioService.
        String root = "com.gallenix.pjmilenia.soundboard.action.";
        send(service, root + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        // PLAY on the track that is already current, after a seek to 1500, must restart it at 0
        // without asking for focus a second time, so the count stays 1.
        service.seekTo(1500);
        send(service, root + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertEquals(1, requests[0]);

        send(service, root + "PAUSE", -1);
        assertTrue(service.isPaused());
        // The conditional actions each act once here: PLAY_IF_PAUSED resumes from paused, and
        // PAUSE_IF_PLAYING pauses from playing.
        send(service, root + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, root + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // SKIP moves from Low to Middle, and REWIND goes back to Low.
        send(service, root + "SKIP", -1);
        assertEquals("Middle", service.getCurrentItem().title);
        send(service, root + "REWIND", -1);
        assertEquals("Low", service.getCurrentItem().title);
        // URL carries the address as intent data rather than as an extra, so it is built by hand
        // instead of through send.
        Intent url = new Intent(root + "URL", Uri.parse("http://localhost/extra.wav"), app, SoundboardService.class);
        service.onStartCommand(url, 0, 1);
        idle();
        assertEquals("http://localhost/extra.wav", service.getCurrentItem().uri);
        send(service, root + "STOP", -1);
        assertTrue(service.isStopped());
        // The whole sequence, STOP included, has asked for focus only once.
        assertEquals(1, requests[0]);
    }
}
