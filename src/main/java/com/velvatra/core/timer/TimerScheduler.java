/*
 * Uses one scheduler thread for all DelayedTasks, so their runs never overlap and a slow task
 * delays the ones after it. schedule stores each task's future on the task itself for cancel to
 * use later.
 */
package com.velvatra.core.timer;

import com.velvatra.core.thread.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs DelayedTasks once after a delay, or every interval when repeat is set.
 */
public class TimerScheduler {

    public static volatile TimerScheduler instance;

    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("timer", Thread.NORM_PRIORITY));

    public static TimerScheduler getInstance() {
        if (instance == null) {
            synchronized (TimerScheduler.class) {
                if (instance == null) {
                    instance = new TimerScheduler();
                }
            }
        }
        return instance;
    }

    public void schedule(DelayedTask task, long intervalMs, boolean repeat) {
        // With repeat, the first run comes after intervalMs and each later run starts intervalMs
        // after the previous one finishes; for example, 1000 ms with 200 ms runs gives starts near
        // 1000, 2200 and 3400 ms.
        task.future = repeat
                ? timer.scheduleWithFixedDelay(task, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
                : timer.schedule(task, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void cancel(DelayedTask task) {
        if (task != null && task.future != null) {
            // Passing false lets a run already in progress finish and only prevents later runs; a
            // task that was never scheduled has no future and is ignored.
            task.future.cancel(false);
        }
    }
}
