/*
 * A single callback for the end of each load round.
 */
package com.velvatra.core.api;

/**
 * The end of a load round, whether it filled or failed, on the main thread.
 */
public interface MCAdExListener {
    void onAdLoadFinished();
}
