/*
 * Runs a task repeatedly on the main thread's Handler between start() and stop(). After each run,
 * tick posts itself again only while started is still set. The chain therefore ends either when
 * stop() removes the pending post or when tick finds the flag cleared.
 */
package com.galdezo.Aitana;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, for example to blink the
 * current time while playback is paused. The first run comes half a second after start().
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The flag is checked after the task runs, so a task that calls stop() itself still
            // ends the chain. In that case removeCallbacks found nothing pending, and this check
            // posts nothing.
            if (started) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the runs; does nothing when already started. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** Stops the runs. */
    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
