/*
 * Lazy singleton that reads the real-time URL from UrlConfig and the user id from CoreConfig on
 * every call. It keeps no copies, so it always returns their current values.
 */
package com.velvatra.core.host;

import com.velvatra.core.domain.UrlConfig;
import com.velvatra.core.sdk.CoreConfig;

/**
 * The backend addresses and the user the requests speak for.
 */
public class ApiHost {

    public static volatile ApiHost instance;

    public static ApiHost getInstance() {
        if (instance == null) {
            synchronized (ApiHost.class) {
                if (instance == null) {
                    instance = new ApiHost();
                }
            }
        }
        return instance;
    }

    public String getRealtimeUrl() {
        return UrlConfig.rtUrl;
    }

    public String getUserId() {
        return CoreConfig.getInstance().getUserId();
    }
}
