package com.gallenix.pjmilenia;

/**
 * A track's artist, album and year tags.
 */
public class TrackMetadata {
    /**
     * Start as empty strings, not null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
