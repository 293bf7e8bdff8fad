/*
 * Describes one realtime request on top of BaseRequest. load records a wall-clock and an elapsed
 * start time, stores the listener, clears fromCache and hands the request code to send. getUrl
 * builds the query string from the type, formats, placement IDs and trace ID, and getBody
 * serializes whatever buildBody returns. buildBaseInfo fills a JSON object from CoreConfig,
 * DeviceInfo and AdMetricsManager. parseResponse reports timing and onFailure reports errors to
 * EventTracker under "rt" with the source type, so load must run first for the measured duration
 * to mean anything.
 */
package com.velvatra.core.report;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.domain.UrlConfig;
import com.velvatra.core.host.ApiHost;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.log.Logger;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.tracking.EventTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeRequest extends BaseRequest {
    @Deprecated
    public static final String API_URL = ("https://" + UrlConfig.getApiHost() + "/v2/open/mmed_rt");
    public static final String TAG = "k";
    public final Context context;
    public final String formats;
    public final String placementIds;
    public long startElapsedMillis;
    public long startTimeMillis;
    public final int sourceType;
    public final String traceId;
    public final String type;

    /**
     * The type decides which of formats or placementIds getUrl uses; both are stored either way.
     */
    public RealtimeRequest(Context context, String type, String placementIds, String formats, String traceId, int sourceType) {
        this.context = context;
        this.type = type;
        this.placementIds = placementIds;
        this.formats = formats;
        this.traceId = traceId;
        this.sourceType = sourceType;
    }

    @Override
    public void load(int requestCode, RequestListener listener) {
        // Wall-clock time marks the start of the timing event, while elapsedRealtime gives a
        // duration that does not jump if the device clock is changed mid-request.
        this.startTimeMillis = System.currentTimeMillis();
        this.startElapsedMillis = SystemClock.elapsedRealtime();
        this.fromCache = false;
        this.listener = listener;
        send(requestCode);
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public String getUrl() {
        // For type "placement", placementIds "a,b" and an empty traceId, this yields the realtime
        // URL followed by "?type=placement&api_ver=1.0&placement_ids=a,b".
        StringBuilder urlBuilder = new StringBuilder(ApiHost.getInstance().getRealtimeUrl());
        urlBuilder.append("?type=").append(this.type);
        urlBuilder.append("&api_ver=").append("1.0");
        // Formats are sent only with type "smart_cache" and placement IDs only with "placement";
        // any other type sends neither, and empty values are skipped.
        if ("smart_cache".equals(this.type) && !TextUtils.isEmpty(this.formats)) {
            urlBuilder.append("&formats=").append(this.formats);
        }
        if ("placement".equals(this.type) && !TextUtils.isEmpty(this.placementIds)) {
            urlBuilder.append("&placement_ids=").append(this.placementIds);
        }
        if (!TextUtils.isEmpty(this.traceId)) {
            urlBuilder.append("&traceid=").append(this.traceId);
        }
        return urlBuilder.toString();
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
    public int getMethod() {
        return 3;
    }

    @Override
    public Map<String, Object> getParams() {
        // No parameter map is supplied; the request data travels in getBody instead.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean shouldRetry(int code) {
        return false;
    }

    @Override
    public boolean shouldCache() {
        return true;
    }

    @Override
    public byte[] getBody() {
        try {
            // Encodes as UTF-8, and if that throws, builds the body a second time and encodes it
            // with the platform default charset.
            return buildBody().toString().getBytes("utf-8");
        } catch (Exception e) {
            return buildBody().toString().getBytes();
        }
    }

    @Override
    public JSONObject buildBaseInfo() {
        // sy_id and bk_id are added only when non-empty, and rt_metric and custom only when
        // non-null, while is_first_launch_req and deny are always written. A JSONException stops
        // filling silently and still returns the keys written so far.
        JSONObject object = JsonBuilder.buildBaseObject(getMethod());
        try {
            object.put("app_id", CoreConfig.getInstance().getAppId());
            object.put("nw_ver", DeviceInfo.getNetworkVersion());
            String syId = CoreConfig.getInstance().getSyId();
            if (!TextUtils.isEmpty(syId)) {
                object.put("sy_id", syId);
            }
            String bkId = CoreConfig.getInstance().getBkId();
            if (!TextUtils.isEmpty(bkId)) {
                object.put("bk_id", bkId);
            }
            String firstLaunchReq = CoreConfig.getFirstLaunchReq();
            object.put("is_first_launch_req", firstLaunchReq);
            object.put("deny", DeviceInfo.buildDenyInfo(CoreConfig.getInstance().getDenyConfig()));
            JSONObject rtMetrics = AdMetricsManager.getInstance().toJsonLegacy();
            if (rtMetrics != null) {
                object.put("rt_metric", rtMetrics);
            }
            Logger.debug(TAG, new StringBuilder("getBaseInfoObject: is_first_launch_req=").append(firstLaunchReq).append(", rt_metric=").append(rtMetrics != null ? "attached" : "null").toString());
            JSONObject customParams = JsonBuilder.toJsonObject(CoreConfig.getInstance().getCustomParams());
            if (customParams != null) {
                object.put("custom", customParams);
            }
        } catch (JSONException e) {
        }
        return object;
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object response) throws IOException {
        // The duration comes from elapsedRealtime minus the start captured in load; the response
        // itself passes through unchanged.
        EventTracker.trackTiming("rt", null, this.startTimeMillis, System.currentTimeMillis(), SystemClock.elapsedRealtime() - this.startElapsedMillis, "2", "1", String.valueOf(this.sourceType));
        return response;
    }

    @Override
    public void onSuccess(ErrorInfo response) {
    }

    @Override
    public void onFailure(String errorBody, ErrorInfo errorInfo) {
        // Reports the failure's code and message with the URL rebuilt from current fields;
        // errorInfo is dereferenced directly, so it must not be null.
        EventTracker.trackError("rt", errorInfo.getCode(), errorInfo.getMessage(), getUrl(), "", "", "", "2", "1", String.valueOf(this.sourceType));
    }

    @Override
    public String getCacheKey() {
        // Requests of the same type share one cache entry whatever their placement IDs, formats or
        // trace ID, for example appId "x" and type "placement" give "x_rt_placement".
        return CoreConfig.getInstance().getAppId() + "_rt_" + this.type;
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public String getType() {
        return this.type;
    }
}
