/*
 * Makes string ids, either at random or by joining given parts.
 */
package com.velvatra.core.util;

import java.util.UUID;

/**
 * Ids for requests and plug-in round trips.
 */
public class IdGenerator {

    /** A random id for one SDK session or request. */
    public static String create() {
        // A UUID's 36 characters minus its four hyphens leave 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An id made of its parts, e.g. "req1_12_1700000000000". */
    public static String create(String requestId, String sourceId, long time) {
        return requestId + "_" + sourceId + "_" + time;
    }
}
