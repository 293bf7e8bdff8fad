/*
 * Deprecated sub-interface that redeclares both ResultCallback methods and adds no behavior.
 */
package com.velvatra.core.rpc;

import org.json.JSONObject;

@Deprecated
public interface LegacyResultCallback extends ResultCallback {
    @Override
    void onSuccess(JSONObject response);

    @Override
    void onFailure(String errorMessage);
}
