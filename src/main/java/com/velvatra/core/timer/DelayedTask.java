/*
 * Pairs a runnable with the future that TimerScheduler stores on it, so that TimerScheduler.cancel
 * can find that future and stop it.
 */
package com.velvatra.core.timer;

import java.util.concurrent.ScheduledFuture;

/**
 * A task run by TimerScheduler; it keeps its own schedule so that it can be cancelled.
 */
public abstract class DelayedTask implements Runnable {

    public volatile ScheduledFuture<?> future;
}
