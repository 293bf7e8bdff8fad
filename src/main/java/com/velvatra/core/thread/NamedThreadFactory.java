/*
 * Creates the SDK's worker threads with a shared name prefix, a fixed priority and daemon status,
 * numbering them separately for each factory.
 */
package com.velvatra.core.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named "velvatra-<name>-<n>".
 */
public class NamedThreadFactory implements ThreadFactory {

    public final String name;
    public final int priority;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at 0 and is incremented before use, so the first thread of the
        // "serial" factory is named velvatra-serial-1.
        Thread t = new Thread(r, "velvatra-" + name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.setPriority(priority);
        return t;
    }
}
