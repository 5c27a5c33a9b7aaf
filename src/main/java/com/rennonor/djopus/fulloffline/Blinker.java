package com.rennonor.djopus.fulloffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms between start() and stop(). */
public class Blinker {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(final Runnable task) {
        this.task = task;
    }

    /** Starts blinking now; a second start restarts rather than doubling the rate. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
