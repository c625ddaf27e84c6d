/*
 * A playback service for short sound clips that specializes AudioService. onStartCommand maps
 * action strings to base-class playback calls, and the action getters return those same strings.
 * onPrepared marks the state Playing, shows the title with a playing label in the notification,
 * then starts the player. Queue, stop, track-change, progress and seek hooks are empty final
 * overrides, so those events add nothing here. Audio focus is transient with ducking, tracked in
 * audioFocusState.
 */
package com.gallenix.pjmilenia;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildAudioFocusRequest and reused, so requesting and abandoning focus pass
     * the same instance.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // State is set before the notification text and player start, so both follow the Playing
        // state.
        this.setPlaybackState(PlaybackState.Playing);
        this.updateNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayer();
    }

    @Override
    protected final void onQueueEmpty() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackChanged(String url) {
    }

    @Override
    protected final void onTrackProgress(String url, long progress) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing; any unrecognized action is ignored too.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gallenix.pjmilenia.soundboard.action.PLAY".equals(action)) {
                this.handlePlay(intent);
            } else if ("com.gallenix.pjmilenia.soundboard.action.PAUSE".equals(action)) {
                this.pausePlayback(true);
            } else if ("com.gallenix.pjmilenia.soundboard.action.SKIP".equals(action)) {
                this.skipTrack();
            } else if ("com.gallenix.pjmilenia.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            } else if ("com.gallenix.pjmilenia.soundboard.action.REWIND".equals(action)) {
                this.rewindTrack();
            } else if ("com.gallenix.pjmilenia.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if ("com.gallenix.pjmilenia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.gallenix.pjmilenia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void handlePlay(Intent intent) {
        // When a clip is already playing and the player can seek, it is moved back to 0 before the
        // base play handling runs.
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            this.player.seekTo(0);
        }

        super.handlePlay(intent);
    }

    @Override
    protected final void onSeekStart() {
    }

    @Override
    protected final void onSeekEnd() {
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older releases use the stream-based legacy
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when focus is already held or no helper exists; the state becomes Focused
            // only if the helper reports success.
            if (this.audioFocusState != FocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(this.buildAudioFocusRequest())) {
                this.audioFocusState = FocusState.Focused;
            }
        } else if (this.audioFocusState != FocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
            this.audioFocusState = FocusState.Focused;
        }

    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: only held focus is abandoned, and the state drops to
            // NoFocus only on success.
            if (this.audioFocusState == FocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(this.buildAudioFocusRequest())) {
                this.audioFocusState = FocusState.NoFocus;
            }
        } else if (this.audioFocusState == FocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonLegacyFocus()) {
            this.audioFocusState = FocusState.NoFocus;
        }

    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getNotificationId() {
        // Fixed id this service returns for its notification.
        return 2;
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            // Transient gain with ducking lets other audio keep playing at lower volume. Delayed
            // focus gain needs the listener, supplied by audioFocusHelper. Pause-when-ducked means
            // the listener is told of ducking instead of the system lowering volume. Because the
            // request is built once, later attribute changes are not picked up.
            this.audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }

        return this.audioFocusRequest;
    }

    @Override
    public final String getPlayAction() {
        // Must match the PLAY string tested in onStartCommand, as must the other action getters
        // below.
        return "com.gallenix.pjmilenia.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.gallenix.pjmilenia.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.gallenix.pjmilenia.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.gallenix.pjmilenia.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.gallenix.pjmilenia.soundboard.action.REWIND";
    }
}
