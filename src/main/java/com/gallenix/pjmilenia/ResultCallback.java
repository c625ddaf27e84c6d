package com.gallenix.pjmilenia;

/**
 * The outcome of a metadata lookup: a result, or the page and error code of a failure.
 */
public interface ResultCallback {
    void onResult(TrackResult track);

    void onFailure(String html, int errorCode);
}
