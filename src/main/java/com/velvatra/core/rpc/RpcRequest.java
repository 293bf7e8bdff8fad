/*
 * Holds one queued request in final fields: trace id, JSON body or pre-encoded bytes, the
 * callback, and its creation time in wall-clock milliseconds. The dispatcher sends bodyBytes when
 * set and otherwise serializes body. It uses isExpired to drop requests that waited too long.
 */
package com.velvatra.core.rpc;

import org.json.JSONObject;

/**
 * RPC请求封装
 */
public class RpcRequest {

    public final String traceId;
    public final JSONObject body;
    public final byte[] bodyBytes;
    public final long createdAt;
    public final ResultCallback callback;

    public RpcRequest(String traceId, JSONObject body, ResultCallback callback) {
        this(traceId, body, null, callback);
    }

    public JSONObject getBody() {
        return body;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public String getTraceId() {
        return traceId;
    }

    public RpcRequest(String traceId, JSONObject body, byte[] bodyBytes, ResultCallback callback) {
        this.traceId = traceId;
        this.body = body;
        this.bodyBytes = bodyBytes;
        // Stamped at construction, so time spent waiting to be queued also counts toward expiry.
        this.createdAt = System.currentTimeMillis();
        this.callback = callback;
    }

    public boolean isExpired(long timeoutMs) {
        // The comparison is strict: created at 1000 and checked at 6000 with a 5000 timeout gives
        // 5000 > 5000, not expired.
        return System.currentTimeMillis() - createdAt > timeoutMs;
    }
}
