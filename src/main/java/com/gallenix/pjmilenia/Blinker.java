package com.gallenix.pjmilenia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from pause() until stop(), to blink a
 * view while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public Blinker(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Posting itself again keeps the blink going every INTERVAL until stop removes it.
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void pause() {
        // Removing first keeps a second pause from starting a second chain; the first blink comes
        // after INTERVAL, not at once.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
