/*
 * Drives a repeating callback on the main looper. start posts the ticker itself with a 500 ms
 * delay, and each run calls blink and posts again. This continues until stop clears the flag and
 * removes the pending post.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink runnable on the main thread about every 500 ms, from start() until stop().
 */
final class ProgressTicker implements Runnable {

    /**
     * Interval between runs, in milliseconds.
     */
    private static final long INTERVAL = 500;

    /**
     * Main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runnable run on each tick.
     */
    private final Runnable blink;

    /**
     * True between start() and stop().
     */
    private boolean running;

    ProgressTicker(final Runnable blink) {
        this.blink = blink;
    }

    final void start() {
        // A second start while running would double the rate, so it is ignored.
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this, INTERVAL);
        }
    }

    final void stop() {
        this.running = false;
        this.handler.removeCallbacks(this);
    }

    @Override
    public final void run() {
        // The flag stops a run that was already dequeued when stop was called, so no new post
        // follows stop.
        if (this.running) {
            this.blink.run();
            this.handler.postDelayed(this, INTERVAL);
        }
    }
}
