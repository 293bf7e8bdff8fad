/*
 * Callbacks through which a request reports errors, progress, results and status changes, each
 * tagged with the request code given to load.
 */
package com.velvatra.core.report;

import com.velvatra.core.model.ErrorInfo;

public interface RequestListener {
    void onError(int requestCode, String message, ErrorInfo errorInfo);

    void onProgress(int requestCode);

    void onResult(int requestCode, Object result);

    void onStatusChanged(int requestCode);
}
