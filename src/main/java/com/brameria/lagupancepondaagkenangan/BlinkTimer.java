/*
 * Repeats a tick on the main looper every 500 ms, starting at once, until stopped; the loop posts
 * itself again only while running is true.
 */
package com.brameria.lagupancepondaagkenangan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second while started, e.g. to blink the time label of
 * a paused track.
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {

        @Override
        public void run() {
            tick.run();
            // Checked after the tick, so a tick that calls stop() ends the loop.
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking at once; does nothing while already started.
     */
    public void start() {
        if (!running) {
            running = true;
            // The guard keeps a second start from posting a second loop, which would tick twice as
            // often.
            handler.post(loop);
        }
    }

    /**
     * Stops ticking; safe when not started.
     */
    public void stop() {
        running = false;
        // Also removes a tick already posted, so none runs after stop.
        handler.removeCallbacks(loop);
    }
}
