/*
 * Repeats a runnable on the main thread every 500 ms while running is true; reset drops any
 * pending repeat and clears the flag.
 */
package com.dranelix.LaguJudikaOffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis while running, so the paused time blinks.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // Posts the wrapper itself, so reset's removeCallbacks(task) finds the pending
                    // repeat.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void reset() {
        handler.removeCallbacks(task);
        running = false;
    }
}
