package com.gallenix.pjmilenia;

/**
 * How tracks are played: streamed from where they are.
 */
public enum PlayerType {
    /**
     * The only constant, so every PlayerType is STREAM.
     */
    STREAM
}
