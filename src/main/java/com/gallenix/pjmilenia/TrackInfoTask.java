package com.gallenix.pjmilenia;

import android.os.AsyncTask;

/**
 * Finds a track's info in the background and hands the TrackResult to its listener on the main
 * thread. A cancelled task tells no one.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackResult> {
    private final LoadingTaskFinishedListener listener;

    protected TrackInfoTask(LoadingTaskFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // AsyncTask does not call this for a cancelled task; the listener must not be null.
        listener.onTaskFinished(result);
    }
}
