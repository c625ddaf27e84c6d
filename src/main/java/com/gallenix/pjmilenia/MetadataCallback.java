package com.gallenix.pjmilenia;

/**
 * Receives a track's tags, or null when there are none.
 */
public interface MetadataCallback {
    /**
     * Check metadata for null before reading its fields.
     */
    void onMetadata(TrackMetadata metadata);
}
