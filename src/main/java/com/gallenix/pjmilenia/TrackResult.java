package com.gallenix.pjmilenia;

/**
 * What a track info task found: the stream's or file's name, whether it is online, its
 * listeners and its bitrate in kbps.
 */
public class TrackResult {
    /**
     * One shared instance: writing its public fields changes every empty() result.
     */
    private static final TrackResult EMPTY = new TrackResult();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * getStreamName turns a null left here into an empty string.
     */
    String streamName = "";

    /** The shared result of a task that found nothing; compared by identity. */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName != null ? streamName : "";
    }
}
