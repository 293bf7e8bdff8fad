/*
 * Moves stored events to the server in batches. upload records the offline flag, then, on the
 * serial thread, reads up to BATCH rows, sets a listener and calls perform. getBody builds the
 * JSON body from the same records field, and a result deletes those rows. An error deletes
 * nothing, so the rows are read again by a later upload.
 */
package com.velvatra.core.upload;

import android.content.Context;

import com.velvatra.core.domain.UrlConfig;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.record.EventRecord;
import com.velvatra.core.report.AbstractListener;
import com.velvatra.core.report.BaseRequest;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.task.TaskExecutor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the stored tracking events to the tracking endpoint, a batch at a time on the serial
 * thread; what the endpoint accepted is removed, what failed stays for the next upload.
 */
public class EventUploader extends BaseRequest {

    /**
     * At most 100 stored rows go into one request; any further rows wait for later uploads.
     */
    public static final int BATCH = 100;

    /**
     * Set on the serial thread by upload, then read by getBody and by the result listener.
     */
    public List<EventRecord> records;
    public boolean immediately;

    /**
     * Subclasses override this to choose the store that the batch is read from and deleted from.
     */
    public EventWriter writer(Context context) {
        return EventWriter.getInstance(VelvatraDatabaseProvider.getInstance(context));
    }

    public String key() {
        return "events";
    }

    /** immediately: sent because of an immediate event; otherwise the batch is offline data. */
    public void upload(final boolean immediately) {
        // Set on the caller's thread before the task is queued, and read later by getBody when the
        // body is built.
        this.immediately = immediately;
        TaskExecutor.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                // Without a context, nothing is queried and nothing is sent.
                if (context == null) return;
                records = writer(context).query(BATCH);
                // With no stored rows, no request is made.
                if (records.isEmpty()) return;
                listener = new AbstractListener() {
                    @Override
                    public void onResult(int status, Object result) {
                        // Any result from the endpoint removes the batch held in records; rows
                        // that have not been read stay in storage.
                        writer(context).delete(records);
                    }

                    @Override
                    public void onError(int status, String message, ErrorInfo errorInfo) {
                    }
                };
                perform(false);
            }
        });
    }

    @Override
    public byte[] getBody() {
        JSONObject body = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            for (EventRecord record : records) {
                // Each row's content holds one event as JSON text, which is parsed back into an
                // object for the array.
                items.put(new JSONObject(record.content));
            }
            body.put("app_id", getAppId());
            // ofl is 0 for an upload triggered by an immediate event and 1 for offline data.
            body.put("ofl", immediately ? 0 : 1);
            body.put(key(), items);
        } catch (Exception ignored) {
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getUrl() {
        return UrlConfig.tkUrl;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

    @Override
    public Context getContext() {
        return CoreConfig.getInstance().getContext();
    }

    @Override
    public String getAppId() {
        return CoreConfig.getInstance().getAppId();
    }

    @Override
    public String getUnitId() {
        return CoreConfig.getInstance().getUnitId();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean shouldRetry(int errorCode) {
        // A failed upload is not retried by the request itself; its rows remain in storage and go
        // out with a later upload.
        return false;
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object response) {
        return response;
    }

    @Override
    public void onSuccess(ErrorInfo response) {
    }

    @Override
    public void onFailure(String errorBody, ErrorInfo errorInfo) {
    }
}
