package com.elravia.super_music_abdelhadi_blkhiyate;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second from start() until stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick) {
        this.loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposted after the tick returns, so stop() called from inside a tick does not
                // end the loop.
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts ticking at once; a timer already running starts over. */
    void start() {
        // Removing first keeps two loops from running at once.
        this.handler.removeCallbacks(this.loop);
        this.handler.post(this.loop);
    }

    void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
