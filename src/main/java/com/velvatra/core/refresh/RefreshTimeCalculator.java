/*
 * Clamps the server's value at 0, e.g. -5000 gives 0 and 30000 stays 30000; placementId is not
 * read.
 */
package com.velvatra.core.refresh;

/**
 * A banner placement's refresh time: the strategy's, in ms; 0 or less means no refresh.
 */
public class RefreshTimeCalculator {

    public static long calculate(String placementId, long serverRefreshMs) {
        return Math.max(serverRefreshMs, 0L);
    }
}
