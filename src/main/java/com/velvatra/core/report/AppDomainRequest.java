/*
 * Fetches DomainManager's domain list URL through BaseRequest's POST path. Because getContext
 * returns null, BaseRequest uses CoreConfig's context for the network check. Because shouldRetry
 * is false, a single network failure goes straight to the failure handling. The answer, after the
 * envelope is opened, is returned as a string, and since both callbacks are empty, results reach
 * only the listener.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.domain.DomainManager;
import com.velvatra.core.model.ErrorInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Inert request: no headers, params, context or ids, priority 0, empty body, and it never retries.
 * Only the URL is live, taken from DomainManager's domain list URL.
 */
public class AppDomainRequest extends BaseRequest {
    public AppDomainRequest() {
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public String getAppId() {
        return null;
    }

    @Override
    public String getUnitId() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean shouldRetry(int errorCode) {
        return false;
    }

    @Override
    public String getUrl() {
        return DomainManager.getInstance().getDomainListUrl();
    }

    @Override
    public byte[] getBody() {
        // Overriding getBody means buildBody and JsonBuilder are never called for this request.
        return new byte[0];
    }

    @Override
    public Object parseResponse(Map<String, List<String>> responseHeaders, Object response) throws IOException {
        // The response is passed on as its toString() form, so a null response throws
        // NullPointerException.
        return response.toString();
    }

    @Override
    public void onSuccess(ErrorInfo response) {
    }

    @Override
    public void onFailure(String errorBody, ErrorInfo errorInfo) {
    }
}
