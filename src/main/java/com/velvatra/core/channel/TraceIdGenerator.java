/*
 * Thin wrapper that gives each request a fresh id from IdGenerator; it keeps no state.
 */
package com.velvatra.core.channel;

import com.velvatra.core.util.IdGenerator;

/**
 * One trace id per real-time or strategy request; the TCP answer echoes it in h.traceid.
 */
public class TraceIdGenerator {

    public static String generate() {
        return IdGenerator.create();
    }
}
