/*
 * Hands ad requests and ad events to pooled send handlers and starts uploads of stored records.
 * getInstance lazily creates one shared dispatcher. sendRequest and sendEvent each borrow a
 * handler from their own pool built with POOL_SIZE, pass it the item and give it back in a finally
 * block.
 */
package com.velvatra.core.dispatch;

import com.velvatra.core.model.AdEvent;
import com.velvatra.core.model.AdRequest;
import com.velvatra.core.pool.ObjectPool;
import com.velvatra.core.send.EventSendHandler;
import com.velvatra.core.send.RequestSendHandler;
import com.velvatra.core.upload.EventUploader;
import com.velvatra.core.upload.RequestUploader;

public class SendDispatcher {
    public static final int POOL_SIZE = 5;

    public static volatile SendDispatcher instance;

    public static SendDispatcher getInstance() {
        // The first null check skips the lock once the dispatcher exists. The second, under the
        // class lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (SendDispatcher.class) {
                if (instance == null) {
                    instance = new SendDispatcher();
                }
            }
        }
        return instance;
    }

    public void flush() {
        flushEvents(false);
        flushRequests(false);
    }

    public void flushEvents(boolean isSendImmediately) {
        new EventUploader().upload(isSendImmediately);
    }

    public void flushRequests(boolean isSendImmediately) {
        new RequestUploader().upload(isSendImmediately);
    }

    public final ObjectPool<RequestSendHandler> requestPool = new ObjectPool<>(POOL_SIZE, new ObjectPool.ObjectFactory<RequestSendHandler>() {
        @Override
        public RequestSendHandler create() {
            return new RequestSendHandler();
        }
    });

    public final ObjectPool<EventSendHandler> eventPool = new ObjectPool<>(POOL_SIZE, new ObjectPool.ObjectFactory<EventSendHandler>() {
        @Override
        public EventSendHandler create() {
            return new EventSendHandler();
        }
    });

    public void sendRequest(AdRequest adRequest) {
        RequestSendHandler handler = null;
        try {
            handler = requestPool.acquire();
            handler.handle(adRequest);
        } finally {
            // handler stays null when acquire throws, so nothing is released then. When handle
            // throws, the handler is still returned to the pool.
            if (handler != null) {
                requestPool.release(handler);
            }
        }
    }

    public void sendEvent(int formatId, AdEvent adEvent) {
        EventSendHandler handler = null;
        try {
            handler = eventPool.acquire();
            // A pooled handler keeps the format ID from its previous use, so it is set before
            // handle, which reads it to filter, store and decide on immediate sending.
            handler.setFormatId(formatId);
            handler.handle(adEvent);
        } finally {
            if (handler != null) {
                eventPool.release(handler);
            }
        }
    }

}
