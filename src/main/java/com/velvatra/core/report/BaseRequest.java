/*
 * Runs a request in three stages: load stores the listener and calls send, send checks the network
 * inside a TaskExecutor task, and perform does the HTTP exchange on that same thread. perform
 * reports through onSuccess or onFailure and then the listener. Subclasses supply the URL, the
 * headers and the parsing; the default body is JsonBuilder's base object for getMethod. The static
 * CACHE is shared by every request and keyed only by getCacheKey, so two request types that return
 * the same key overwrite each other's entries.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.domain.DomainManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.task.TaskExecutor;
import com.velvatra.core.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * A POST of a JSON body to the backend, on a background thread. The answer's {code, msg, data}
 * envelope is opened here: a non-zero code is an error, otherwise data (or the whole answer when
 * it has none) goes through parseResponse to the listener. Without a network the request is
 * cancelled (onProgress); a failed network call is retried once when shouldRetry allows it, then
 * a cacheable request falls back to its last answer.
 */
public abstract class BaseRequest {

    public static final String TAG = "BaseRequest";
    public static final int TIMEOUT_MS = 15000;
    /**
     * It is process-wide and concurrent, so requests running on different executor threads can
     * read and write it; this class only ever adds or replaces entries.
     */
    public static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public RequestListener listener;
    /**
     * A caller can set this to false to turn the retry off even when shouldRetry allows it; send
     * reads it once per send.
     */
    public boolean needRetry = true;
    /**
     * Set when a failure was answered from CACHE; nothing here resets it, so it stays true for
     * later sends of the same object.
     */
    public boolean fromCache;

    public abstract Map<String, String> getHeaders();

    public abstract Map<String, Object> getParams();

    public abstract Context getContext();

    public abstract String getAppId();

    public abstract String getUnitId();

    public abstract int getPriority();

    public abstract boolean shouldRetry(int errorCode);

    public abstract String getUrl();

    public abstract Object parseResponse(Map<String, List<String>> headers, Object response) throws IOException;

    public abstract void onSuccess(ErrorInfo response);

    public abstract void onFailure(String errorBody, ErrorInfo errorInfo);

    /**
     * The base request uses 0 and ConfigurableRequest 1; the value becomes the method field of the
     * body.
     */
    public int getMethod() {
        return 0;
    }

    public JSONObject buildBaseInfo() {
        return JsonBuilder.buildBaseObject(getMethod());
    }

    public JSONObject buildBody() {
        return buildBaseInfo();
    }

    public byte[] getBody() {
        return buildBody().toString().getBytes(StandardCharsets.UTF_8);
    }

    public boolean shouldCache() {
        return false;
    }

    public String getCacheKey() {
        return null;
    }

    public void load(int requestCode, RequestListener listener) {
        this.listener = listener;
        send(requestCode);
    }

    public void send(final int requestCode) {
        TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                // A request without a context of its own, such as AppDomainRequest, uses the SDK's
                // context for the network check.
                Context context = getContext() != null ? getContext() : CoreConfig.getInstance().getContext();
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    Logger.debug(TAG, "no network, request cancelled: " + getUrl());
                    // When offline, the listener gets only onProgress, and perform is never
                    // reached.
                    if (listener != null) listener.onProgress(requestCode);
                    return;
                }
                if (listener != null) listener.onStatusChanged(requestCode);
                // The retry is decided here once, by asking shouldRetry about a network failure
                // (-1); perform passes false on its retry, so there is at most one retry.
                perform(needRetry && shouldRetry(-1));
            }
        }, 0);
    }

    public final void perform(boolean retry) {
        // DomainManager may swap the domain before connecting, while the log lines in fail still
        // show the plain getUrl.
        String url = DomainManager.getInstance().replaceUrlDomain(getUrl());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            Map<String, String> headers = getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The body is built here, so its ts and device fields are taken at send time, and
            // again on the retry.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(getBody());
            }
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, fails without a retry and
            // without the cache fallback, since only an IOException reaches those.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(status, "HTTP " + status);
                return;
            }
            InputStream in = connection.getInputStream();
            // The answer is inflated only when the server marks it as gzip; ConfigurableRequest
            // asks for that through Accept-Encoding.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String text = readAll(in);
            Object result = text;
            try {
                JSONObject envelope = new JSONObject(text);
                // Only a present, non-zero code is an error: {"code":3,"msg":"x"} fails with 3 and
                // "x", {"code":0,"data":{...}} passes data on, and a JSON answer without a code
                // passes on whole.
                if (envelope.has("code") && envelope.optInt("code", -1) != 0) {
                    fail(envelope.optInt("code", -1), envelope.optString("msg", "code " + envelope.opt("code")));
                    return;
                }
                // data may be any JSON value, such as an object, an array or a string, and
                // parseResponse gets it as it is.
                result = envelope.has("data") ? envelope.get("data") : envelope;
            } catch (Exception notJson) {
                // a plain-text answer is passed on as it is
            }
            // parseResponse also runs when the answer was not JSON, in which case it receives the
            // raw String.
            result = parseResponse(connection.getHeaderFields(), result);
            // Only a successful, non-null result is cached; an error envelope returns earlier, so
            // it never overwrites a good entry.
            if (shouldCache() && getCacheKey() != null && result != null) {
                CACHE.put(getCacheKey(), result);
            }
            // onSuccess gets the HTTP status as its code, not the envelope's, and it runs before
            // the listener's onResult.
            onSuccess(new ErrorInfo(String.valueOf(status), "ok"));
            if (listener != null) listener.onResult(status, result);
        } catch (IOException e) {
            // An IOException from connecting, writing, reading or parseResponse triggers the
            // retry, and the outcome of the retry is final.
            if (retry) {
                perform(false);
                return;
            }
            // After the last attempt, outside overseas mode, DomainManager is told which URL
            // failed and why, with -1 as the code.
            if (!CoreConfig.getInstance().isOverseas()) {
                DomainManager.getInstance().tryGetDomainFromCdn(url, -1, e.getMessage());
            }
            // A cached answer reaches onResult with code 0 instead of an HTTP status, and
            // onFailure is not called.
            Object cached = shouldCache() && getCacheKey() != null ? CACHE.get(getCacheKey()) : null;
            if (cached != null) {
                fromCache = true;
                if (listener != null) listener.onResult(0, cached);
                return;
            }
            // A null exception message is replaced by the exception's toString, so the failure
            // always carries some text.
            fail(-1, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // On the retry path this runs after the nested attempt has finished and disconnected
            // its own connection.
            if (connection != null) connection.disconnect();
        }
    }

    public final void fail(int code, String message) {
        Logger.debug(TAG, "request failed: " + getUrl() + ", code=" + code + ", msg=" + message);
        ErrorInfo info = new ErrorInfo(String.valueOf(code), message);
        // The subclass hook runs before the listener, and the message serves as both the errorBody
        // and the ErrorInfo message.
        onFailure(message, info);
        if (listener != null) listener.onError(code, message, info);
    }

    public static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the given stream, including the gzip wrapper and the
        // connection's stream beneath it.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) out.write(buf, 0, n);
            // The bytes are decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
