/*
 * A ConfigurableRequest built from an app ID, key and parameters with an empty final argument,
 * overriding only getMethod to return 51.
 */
package com.velvatra.core.report;

import android.content.Context;

import java.util.Map;

public class SimpleRequest extends ConfigurableRequest {
    public SimpleRequest(Context context, String appId, String appKey, Map<String, Object> params) {
        super(context, appId, appKey, params, "");
    }

    @Override
    public int getMethod() {
        return 51;
    }
}
