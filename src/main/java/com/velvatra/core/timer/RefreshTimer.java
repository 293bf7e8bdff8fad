/*
 * Drives a main-thread task with one Handler and a single tick runnable, so cancel removes
 * whichever tick is pending.
 */
package com.velvatra.core.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay, again every delay while loop is set.
 */
public class RefreshTimer {

    public final long millis;
    public final Runnable task;
    public boolean loop;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // loop is read after the task runs, so clearing it from inside the task ends the
            // repetition once the current run is done.
            if (loop) handler.postDelayed(this, millis);
        }
    };

    public RefreshTimer(long millis, Runnable task) {
        this.millis = millis;
        this.task = task;
    }

    public void start() {
        handler.postDelayed(tick, millis);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
