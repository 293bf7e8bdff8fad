/*
 * Receives one request's outcome: parsed JSON on success, message text on failure.
 */
package com.velvatra.core.rpc;

import org.json.JSONObject;

/**
 * RPC结果回调接口
 */
public interface ResultCallback {
    void onSuccess(JSONObject response);
    void onFailure(String errorMessage);
}
