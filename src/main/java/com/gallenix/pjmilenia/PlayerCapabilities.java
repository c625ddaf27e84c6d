package com.gallenix.pjmilenia;

/**
 * What a player can do with the track it holds.
 */
public interface PlayerCapabilities {

    enum Capability {
        SEEK_TO
    }

    /**
     * The answer is for the track held now, so it can change when the track does.
     */
    boolean hasCapability(Capability capability);
}
