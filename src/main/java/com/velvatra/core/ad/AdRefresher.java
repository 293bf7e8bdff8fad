/*
 * Keeps a list of refresh actions and one DelayedTask that runs them all in turn; startRefreshes
 * puts that task on the TimerScheduler at a new interval.
 */
package com.velvatra.core.ad;

import com.velvatra.core.timer.DelayedTask;
import com.velvatra.core.timer.TimerScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Refreshes the SDK's ad caches every interval of the strategy's refresh config.
 */
public class AdRefresher {

    /**
     * Copy-on-write, so targets can be added while the task is running them.
     */
    public final List<Runnable> targets = new CopyOnWriteArrayList<>();
    public final DelayedTask task = new DelayedTask() {
        @Override
        public void run() {
            for (Runnable target : targets) {
                target.run();
            }
        }
    };

    public void addTarget(Runnable target) {
        // A target that equals one already listed is not added twice.
        if (!targets.contains(target)) targets.add(target);
    }

    public synchronized void startRefreshes(long intervalMs) {
        // The old schedule is cancelled first, so repeated calls never stack timers; an interval
        // of 0 or less only stops refreshing.
        TimerScheduler.getInstance().cancel(task);
        if (intervalMs > 0) {
            TimerScheduler.getInstance().schedule(task, intervalMs, true);
        }
    }
}
