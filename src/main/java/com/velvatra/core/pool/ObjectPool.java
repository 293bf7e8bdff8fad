/*
 * Hands out pooled send handlers, or new ones from the factory, and takes them back after a reset.
 * Both methods lock the pool, so threads can share it.
 */
package com.velvatra.core.pool;

import com.velvatra.core.send.SendHandler;

import java.util.ArrayDeque;

/**
 * Keeps up to size send handlers for reuse; a released handler is reset first.
 */
public class ObjectPool<T extends SendHandler<?>> {

    public interface ObjectFactory<T> {
        T create();
    }

    public final int size;
    public final ObjectFactory<T> factory;
    public final ArrayDeque<T> free = new ArrayDeque<>();

    public ObjectPool(int size, ObjectFactory<T> factory) {
        this.size = size;
        this.factory = factory;
    }

    public synchronized T acquire() {
        T item = free.poll();
        return item != null ? item : factory.create();
    }

    public synchronized void release(T item) {
        item.reset();
        // A handler over the limit is reset and then dropped; size 0 keeps none.
        if (free.size() < size) {
            // push and poll both work at the head, so the handler released last is reused first.
            free.push(item);
        }
    }
}
