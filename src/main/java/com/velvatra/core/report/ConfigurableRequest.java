/*
 * Posts the app strategy request as JSON: getMethod 1 marks it in the base body, and buildBaseInfo
 * adds the strategy fields. The answer's data goes to the listener unchanged, and onSuccess and
 * onFailure do nothing, so the caller works only through the listener. appKey is exposed only
 * through getUnitId and is not put in the body.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.domain.UrlConfig;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.util.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app strategy request: the app id, the strategy's params, the custom rule and the deny
 * block, posted to UrlConfig's app URL; the answer is the strategy JSON.
 */
public class ConfigurableRequest extends BaseRequest {

    public final Context context;
    public final String appId;
    public final String appKey;
    public final Map<String, Object> params;
    public final String extra;

    public ConfigurableRequest(Context context, String appId, String appKey, Map<String, Object> params, String extra) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.params = params;
        this.extra = extra;
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public JSONObject buildBaseInfo() {
        // The fields are added to the common base object, so the strategy body carries the shared
        // fields plus these.
        JSONObject object = super.buildBaseInfo();
        // A put that throws skips the remaining fields, but the object is still returned.
        try {
            object.put("app_id", appId);
            // A null params or custom map gives null from toJsonObject, and put with a null value
            // removes the key, so the field is left out.
            object.put("params", JsonBuilder.toJsonObject(params));
            object.put("custom", JsonBuilder.toJsonObject(CoreConfig.getInstance().getCustomParams()));
            object.put("deny", DeviceInfo.buildDenyInfo(CoreConfig.getInstance().getDenyConfig()));
            // is_first_launch_req is read from CoreConfig each time the body is built, so a retry
            // sends the current value.
            object.put("is_first_launch_req", CoreConfig.getFirstLaunchReq());
            // extra is sent only when it is non-empty.
            if (extra != null && !extra.isEmpty()) object.put("extra", extra);
        } catch (Exception ignored) {
        }
        return object;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Asking for gzip means BaseRequest inflates the answer whenever the server compresses it.
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getUnitId() {
        return appKey;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /** A network failure is retried once. */
    @Override
    public boolean shouldRetry(int errorCode) {
        // BaseRequest only ever asks with -1, so the retry is on for every send unless needRetry
        // is false.
        return errorCode < 0;
    }

    @Override
    public String getUrl() {
        return UrlConfig.appUrl;
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object response) {
        // data is passed on as it is: a JSON value from the envelope, the whole JSON when there is
        // no data, or a String for plain text.
        return response;
    }

    @Override
    public void onSuccess(ErrorInfo response) {
    }

    @Override
    public void onFailure(String errorBody, ErrorInfo errorInfo) {
    }
}
