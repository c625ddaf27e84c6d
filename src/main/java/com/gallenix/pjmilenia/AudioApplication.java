package com.gallenix.pjmilenia;

import android.app.Application;

import java.io.File;

/**
 * Hands the application Context and the cache folder to the helpers that need them without a
 * Context of their own, before any component starts.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so they
        // find these set.
        ConnectivityChecker.setContext(this);
        Playlist.PlaylistExpander.setContext(this);
        // The files live in an "audio" folder inside the cache folder, which the system may clear.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio"));
    }
}
