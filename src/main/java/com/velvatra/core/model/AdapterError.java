/*
 * Wraps either a mediation adapter or a throwable, and turns the throwable into a readable message
 * with a caller-supplied fallback.
 */
package com.velvatra.core.model;

import android.text.TextUtils;

import com.velvatra.core.api.MCMediationAdapter;

/**
 * @Description: adapter 错误对象
 */
public class AdapterError {

    public MCMediationAdapter adapter;
    public Throwable error;

    public AdapterError(MCMediationAdapter adapter) {
        this.adapter = adapter;
    }

    public AdapterError(Throwable error) {
        this.error = error;
    }

    /**
     * Tries the throwable's own message first, then its cause's message. A null error, an
     * adapter-only instance or a ClassNotFoundException always gets defMsg.
     */
    public String getErrorMessage(String defMsg) {

        if (null != error && !(error instanceof ClassNotFoundException)) {

            String retMsg = error.getMessage();

            if (!TextUtils.isEmpty(retMsg)) {
                return retMsg;
            }

            String cause = "";

            if (null != error.getCause()) {
                cause = error.getCause().getMessage();
            }

            if (!TextUtils.isEmpty(cause)) {
                return cause;
            }

        }

        return defMsg;
    }

}
