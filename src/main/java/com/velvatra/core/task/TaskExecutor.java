/*
 * Creates one shared set of executors the first time it is asked for and sends work to them by
 * method. Each single-thread queue keeps its own order, so work given to enqueue never waits
 * behind work given to execute. This class never shuts any of them down.
 */
package com.velvatra.core.task;

import android.os.Handler;
import android.os.Looper;

import com.velvatra.core.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: post runs on the main thread, enqueue on one serial thread (uploads),
 * execute on another (tasks run in the order given, such as the metrics saves), schedule on a
 * small background pool.
 */
public class TaskExecutor {

    /**
     * Volatile for the double-checked locking in getInstance; without it, another thread could see
     * the reference before the constructor had finished.
     */
    public static volatile TaskExecutor instance;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService serial = Executors.newSingleThreadExecutor(new NamedThreadFactory("serial", Thread.NORM_PRIORITY));
    public final ExecutorService ordered = Executors.newSingleThreadExecutor(new NamedThreadFactory("ordered", Thread.NORM_PRIORITY));
    /**
     * Two worker threads, so at most two scheduled tasks run at the same time; the threads are
     * daemons made by NamedThreadFactory.
     */
    public final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, new NamedThreadFactory("task", Thread.NORM_PRIORITY));

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void post(Runnable event) {
        mainHandler.post(event);
    }

    public void enqueue(Runnable task) {
        serial.execute(task);
    }

    public void execute(Runnable task) {
        ordered.execute(task);
    }

    /**
     * The returned future lets the caller cancel the task before its delay runs out.
     */
    public ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return pool.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
