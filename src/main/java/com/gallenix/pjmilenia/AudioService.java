/*
 * Plays one track at a time from a Playlist through a MediaPlayer wrapped in AudioPlayer. It is
 * driven by start-command actions and reports state, now-playing text, track changes, seeks and
 * errors through local broadcasts. startTrack releases any old player and prepares the list's
 * current item asynchronously; onPrepared starts it, and a main-thread runnable reports progress
 * each second. When a track completes, the list advances by its modes or the service stops. Audio
 * focus is requested when a track loads and abandoned on stop or failure, and a focus loss pauses
 * only until focus returns.
 */
package com.gallenix.pjmilenia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer, moves through the list as the
 * playlist's modes say, and tells the screen of each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Each change is copied into playlist.playbackState and sent by name in STATE_CHANGED.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Records whether a request was granted, so focus is requested once per grant and abandoned
     * only while held.
     */
    enum FocusState {
        NoFocus,
        Focused
    }

    /**
     * Each action string is this prefix plus a verb, such as ACTION_ROOT + "PLAY"; URL,
     * PAUSE_IF_PLAYING and PLAY_IF_PAUSED are built inline in onStartCommand.
     */
    private static final String ACTION_ROOT = "com.gallenix.pjmilenia.audio.action.";
    static final String EXTRA_TRACK_INDEX = "com.gallenix.pjmilenia.extra.TRACK_INDEX";
    static final String EXTRA_TITLE = "com.gallenix.pjmilenia.extra.TITLE";
    static final String BROADCAST_STATE_CHANGED = "com.gallenix.pjmilenia.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.gallenix.pjmilenia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.gallenix.pjmilenia.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.gallenix.pjmilenia.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.gallenix.pjmilenia.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.gallenix.pjmilenia.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.gallenix.pjmilenia.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.gallenix.pjmilenia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.gallenix.pjmilenia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.gallenix.pjmilenia.extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * Milliseconds between progress reports, and also the delay before the first report after a
     * start.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /** The running service, which the playlist managers hand their new lists to. */
    private static AudioService runningService;
    /**
     * Static so that the static handOver can post to the main thread; progressRunnable is
     * scheduled on it as well.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The track that a list handed over by a manager starts at, when autoStart is set. */
    public int playIndex;
    /**
     * player is null while Stopped and set from startTrack until releasePlayer, so hasTrack and
     * the position getters rely on it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState audioFocusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoStart;
    /**
     * Set only by a pause that a focus loss caused; any resume clears it.
     */
    private boolean pausedForFocusLoss;
    /**
     * Kept so that, on API 26 and up, the same request object is passed when focus is abandoned.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reschedules itself only while Playing, so a pause or stop ends the chain; startPlayer and
     * releasePlayer remove it first, which keeps at most one chain pending.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                onTrackProgress(currentItem.uri, getPosition());
                mainHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // The static reference lets the playlist managers reach this instance without binding.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        // Cleared only if it still points here, so a newer instance created meanwhile keeps its
        // reference.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out this instance, so bound clients call its public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, as is any unknown action.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            } else if ((ACTION_ROOT + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION_ROOT + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_ROOT + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed while the service is started, it is not recreated unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_ROOT + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_ROOT + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_ROOT + "STOP";
    }

    public String getSkipAction() {
        return ACTION_ROOT + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_ROOT + "REWIND";
    }

    /** The screen's next button: the skip action. */
    public String getNextAction() {
        return getSkipAction();
    }

    /** The screen's previous button: the rewind action. */
    public String getPrevAction() {
        return getRewindAction();
    }

    /**
     * A list that a manager loaded replaces the running service's list when it matches it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread, so the list is handed over on the main one. */
    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local, so the posted runnable acts on the service that was running when
        // the list arrived.
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A matching list with tracks takes the place of the current one and keeps the track that
     * is playing current. An empty list is ignored.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // With no current list nothing is adopted; whether the lists match is left to
        // Playlist.matches.
        if (playlist == null || !playlist.matches(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        if (currentItem != null) {
            // The playing track is looked up first through indexOf and then by its URI alone; if
            // neither finds it, the new list keeps its own current index.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        // The state is copied before the swap so the new list reports what the old one did.
        newPlaylist.playbackState = playbackState;
        playlist = newPlaylist;
        // An out-of-range playIndex leaves autoStart set, so a later, longer list starts it; for
        // example, playIndex 5 waits while the list has only 3 tracks.
        if (autoStart && newPlaylist.hasItem(playIndex)) {
            autoStart = false;
            playTrack(playIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a live stream is loaded. */
    public boolean isStreaming() {
        // Needs a loaded player, so a stopped service reports false even if its last item was a
        // stream.
        return hasTrack() && currentItem != null && currentItem.streamType.isLive();
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    /** The track the service is on, which may differ from the current index of a new list. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, or the error that stopped it. */
    public String getTrackTitle() {
        return nowPlayingText;
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // A track without a title shows its URI instead.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The position in milliseconds, or -1 when no prepared track is loaded. */
    public int getPosition() {
        // prepared is set only in startPlayer, so while Preparing this returns -1.
        if (player == null || !player.prepared) {
            return -1;
        }
        return player.mediaPlayer.getCurrentPosition();
    }

    /** The duration in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        if (player == null || !player.prepared) {
            return -1;
        }
        return player.mediaPlayer.getDuration();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the defaults are reported: sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int position) {
        // Ignored for live streams and before preparation, since AudioPlayer grants SEEK_TO only
        // then.
        if (player != null && player.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            onSeekStart();
            player.seekTo(position);
            // The requested position is broadcast at once; onSeekEnd runs when the player finishes
            // seeking.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Plays the track of TRACK_INDEX, or the current one without it. The current track resumes
     * when paused and goes on when it is already playing.
     */
    void handlePlay(Intent intent) {
        // With no list or an empty list, play does nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A missing or out-of-range index falls back to the current index, or to 0 if that is
        // invalid too; for example, TRACK_INDEX 9 on a 4-track list with current index 2 plays
        // track 2.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.hasItem(index)) {
            index = playlist.hasItem(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same index and track with a loaded player resumes if paused and otherwise does
        // nothing, so a playing or preparing track is not restarted.
        if (player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // The index must be set first, because startTrack reads the list's current item.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Loads the playlist's current track and prepares it; onPrepared starts it. Assets are read
     * under the playlist's folder when one is set.
     */
    private void startTrack() {
        // The old player and its pending progress reports go before the new one is built.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A list without a current item leaves no player and the state unchanged.
        if (currentItem == null) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The live flag is fixed here and keeps seeking off for streams.
        player = new AudioPlayer(mediaPlayer, currentItem.streamType.isLive());
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the MediaPlayer does not also call
                // the completion listener.
                failTrack();
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                onSeekEnd();
            }
        });
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // For example, folder "albums/one" and uri "a.mp3" open "albums/one/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // The start offset and length limit the player to this asset's bytes;
                // try-with-resources closes the descriptor when the block ends.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparation ends in onPrepared; nothing plays before then.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack();
            return;
        }
        // Focus, the text, TRACK_CHANGED and Preparing follow only after the source was accepted.
        requestAudioFocus();
        setNowPlayingText(getCurrentTitle());
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        // The subclass hook runs last, after listeners have the new track and state.
        onTrackChanged(currentItem.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing before the notification is built, so the notification shows
        // the pause button.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayer();
    }

    void startPlayer() {
        if (player == null) {
            return;
        }
        // On a resume prepared is already true; it is what enables seeking and position reports.
        player.prepared = true;
        player.mediaPlayer.start();
        // Removing first keeps a single progress chain when playback resumes.
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
    }

    private void onTrackEnded() {
        // advance picks the next track by the shuffle and repeat modes and returns false at the
        // end of a list that does not repeat.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            onQueueEmpty();
            stopPlayback();
        }
    }

    /** A track that can't be played stops playback with an ERROR broadcast. */
    private void failTrack() {
        // The message names the track by its title, or by its URI when it has none.
        String message = getString(R.string.audio_error_playing, getCurrentTitle());
        releasePlayer();
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText(message);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        // This removes the notification, but unlike stopPlayback the service keeps running and
        // currentItem is kept.
        stopForeground(true);
    }

    /**
     * userRequested is false for a pause on losing audio focus, which regaining it undoes.
     */
    void pausePlayback(boolean userRequested) {
        // A track that is still preparing is not paused.
        if (playbackState != PlaybackState.Playing || player == null) {
            return;
        }
        player.mediaPlayer.pause();
        pausedForFocusLoss = !userRequested;
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle());
        // stopForeground(false) takes the service out of the foreground but leaves the paused
        // notification shown.
        stopForeground(false);
    }

    private void resumePlayback() {
        if (playbackState != PlaybackState.Paused || player == null) {
            return;
        }
        pausedForFocusLoss = false;
        // Focus is asked for again, and resuming goes ahead whether or not it is granted.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayer();
    }

    void stopPlayback() {
        // Noted first because releasePlayer clears player; onPlaybackStopped runs only if a track
        // was loaded.
        boolean wasLoaded = player != null;
        releasePlayer();
        abandonAudioFocus();
        setNowPlayingText("");
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        if (wasLoaded) {
            onPlaybackStopped();
        }
        // The service stops itself after every stop, even when nothing was loaded.
        stopSelf();
    }

    /** The next track of the list; at its end nothing changes unless the list repeats. */
    void skipTrack() {
        // When advance returns false, the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    /** The previous track of the list. */
    void rewindTrack() {
        if (playlist != null && playlist.size() > 0) {
            // The previous track is loaded even when playback was stopped.
            playlist.previous();
            startTrack();
        }
    }

    /**
     * Plays the URI that the intent carries as its data, as a list of its own; TITLE names it.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(uri.toString(), title);
        // The parallel arrays hold one track each: the URI, the given title, an empty description
        // and the URL type name.
        playlist = expander.addTracks(new String[]{uri.toString()}, new String[]{title},
                new String[]{""}, new String[]{AudioItem.StreamType.URL.name()}).build();
        playTrack(0);
    }

    void pauseIfPlaying() {
        pausePlayback(true);
    }

    void playIfPaused(Intent intent) {
        resumePlayback();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // This keeps the list's copy in step, which adoptPlaylist later passes on to a
            // replacement list.
            playlist.playbackState = state;
        }
        // EXTRA_PLAYER_TYPE is always 0.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Shows the playing track in the foreground notification, with buttons that send this
     * service's own actions.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this one is created once, at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous),
                        actionIntent(getRewindAction()));
        // The middle button follows the state: pause while playing, play otherwise.
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause),
                    actionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play),
                    actionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop),
                        actionIntent(getStopAction()));
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // The flag lets the launched activity tell that it was opened from the notification.
            launch.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Calling startForeground again with the same id replaces the notification that is shown.
        startForeground(getNotificationId(), builder.build());
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, getClass());
        // Using the action's hash as the request code keeps one PendingIntent per action, so
        // FLAG_UPDATE_CURRENT does not merge the buttons.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    int getNotificationId() {
        return 1;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        // Only the legacy stream type is set, taken from getStreamType, which subclasses can
        // override.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    void requestAudioFocus() {
        // No second request is made while focus is held.
        if (audioFocusState == FocusState.Focused || audioFocusHelper == null) {
            return;
        }
        boolean granted;
        // From API 26 a new request is built and stored for abandoning; older versions pass the
        // helper as the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = buildAudioFocusRequest();
            granted = audioFocusHelper.requestFocus(focusRequest);
        } else {
            granted = audioFocusHelper.requestLegacyFocus(getStreamType());
        }
        if (granted) {
            audioFocusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (audioFocusState != FocusState.Focused || audioFocusHelper == null) {
            return;
        }
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                audioFocusHelper.abandonFocus(focusRequest) : audioFocusHelper.abandonLegacyFocus();
        // If the manager refuses, the state stays Focused.
        if (abandoned) {
            audioFocusState = FocusState.NoFocus;
        }
    }

    /** Losing audio focus pauses a playing track. */
    void onFocusLost() {
        // Focus is marked lost even when nothing is playing; pausePlayback sets pausedForFocusLoss
        // only if it actually pauses.
        audioFocusState = FocusState.NoFocus;
        pausePlayback(false);
    }

    /** Regaining audio focus resumes a track that losing it paused. */
    void onFocusGained() {
        audioFocusState = FocusState.Focused;
        // A user's pause leaves pausedForFocusLoss false, so returning focus does not undo it.
        if (pausedForFocusLoss) {
            resumePlayback();
        }
    }

    /** Called when the last track of a list that does not repeat has ended. */
    protected void onQueueEmpty() {
    }

    /** Called when a loaded track is stopped. */
    protected void onPlaybackStopped() {
    }

    /** Called when a new track starts loading. */
    protected void onTrackChanged(String url) {
    }

    /** Called every second while a track plays, with its position in milliseconds. */
    protected void onTrackProgress(String url, long progress) {
    }

    /**
     * Called just before a seek is issued; onSeekEnd follows when the player reports that the seek
     * is complete.
     */
    protected void onSeekStart() {
    }

    protected void onSeekEnd() {
    }
}
