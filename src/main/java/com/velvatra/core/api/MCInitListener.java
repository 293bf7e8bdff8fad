/*
 * Callback interface that hands the finished start's outcome to the app.
 */
package com.velvatra.core.api;

/**
 * Told on the main thread how the SDK's start ended.
 */
public interface MCInitListener {
    void onMediationInitFinished(MCInitResult initResult);
}
