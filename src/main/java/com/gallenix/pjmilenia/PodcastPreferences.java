/*
 * Reads the chosen player type from the app's default shared preferences and falls back to STREAM
 * when none is stored.
 */
package com.gallenix.pjmilenia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a PlayerType
        // constant name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
