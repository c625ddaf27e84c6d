package com.gallenix.pjmilenia;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the track that AudioService holds. A live stream can't seek, and no track
 * can before it is prepared.
 */
class AudioPlayer implements PlayerCapabilities {
    final MediaPlayer mediaPlayer;
    private final boolean live;
    /**
     * AudioService sets this when the player starts. Until then, SEEK_TO is refused and position
     * and duration read as -1.
     */
    boolean prepared;

    AudioPlayer(MediaPlayer mediaPlayer, boolean live) {
        this.mediaPlayer = mediaPlayer;
        this.live = live;
    }

    @Override
    public boolean hasCapability(Capability capability) {
        return capability == Capability.SEEK_TO && prepared && !live;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
