package com.gallenix.pjmilenia;

/**
 * Told on the main thread when a track info task has its result, a TrackResult.
 */
public interface LoadingTaskFinishedListener {
    /**
     * The parameter is typed Object; a receiver casts it to TrackResult.
     */
    void onTaskFinished(Object result);
}
