/*
 * Builds a signed, gzip-compressed JSON report carrying a list of stack strings, sent to the
 * report URL from ApiHost. buildBaseInfo merges common and misc fields with the configured app id
 * and custom map. buildBody encodes that object, and one entry per stack, with Codec, then signs
 * both encoded strings; getBody compresses the result. App id and key are read from CoreConfig
 * once in the constructor, so later config changes are not seen by this request. Retries are never
 * requested, and the success and failure callbacks do nothing.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.monitor.PerfMonitor;
import com.velvatra.core.net.ApiHost;
import com.velvatra.core.util.Codec;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.SignUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StackReportRequest extends BaseRequest {
  public static final String TAG = "a";
  public Context context;
  public int sourceType;
  public List<String> stacks;
  public String appId;
  public String appKey;
  public boolean sent = false;
  // stack在 core 上报时间
  public long sdkTime;

  /**
   * sdkTime is written into every stack entry; stacks may be null or empty, which yields an empty
   * data array.
   */
  public StackReportRequest(Context context, int sourceType, List<String> stacks, long sdkTime) {
    this.context = context;
    this.sourceType = sourceType;
    this.stacks = stacks;
    this.appId = CoreConfig.getInstance().getAppId();
    this.appKey  = CoreConfig.getInstance().getAppKey();
    this.sdkTime = sdkTime;
  }

  @Override
  public int getType() {
    return 6;
  }

  @Override
  public boolean shouldSend() {
    return true;
  }

  @Override
  public boolean shouldRetry(int statusCode) {
    return false;
  }

  @Override
  public String getUrl() {
    return ApiHost.getInstance().getReportUrl();
  }

  @Override
  public Map<String, String> getHeaders() {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Encoding", "gzip");
    headers.put("Content-Type", "application/json;charset=utf-8");
    return headers;
  }

  @Override
  public int getPriority() {
    return 1;
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public JSONObject buildBaseInfo() {
    // Misc keys are copied after app_id, so a misc key of the same name replaces the earlier
    // value.
    JSONObject commonObject = JsonBuilder.buildCommon(getType());
    JSONObject miscObject = JsonBuilder.buildMisc(getType());
    Map<String, Object> customMap;
    try {
      commonObject.put("app_id", appId);
      for (Iterator<String> iter = miscObject.keys(); iter.hasNext(); ) {
        String key = iter.next();
        commonObject.put(key, miscObject.opt(key));
      }

      // 客户配置的一些基本信息
      customMap = CoreConfig.getInstance().getCustomMap();
    } catch (JSONException e) {
      // If putting a field fails, the partly built common object is returned without the custom
      // section.
      return commonObject;
    }
    try {
      // Null custom values are skipped and the rest are stored as their toString form; any failure
      // is swallowed, and since "custom" is added after the loop, it is then left out entirely.
      if (customMap != null && customMap.size() > 0) {
        JSONObject jsonObject = new JSONObject();
        for (String key : customMap.keySet()) {
          Object value = customMap.get(key);
          if (value != null) {
            jsonObject.put(key, value.toString());
          }
        }
        commonObject.put("custom", jsonObject);
      }

    } catch (Throwable e) {
    }
    return commonObject;
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public String getUnitId() {
    return appKey;
  }

  @Override
  public String buildBody() {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONObject common = buildBaseInfo();
      // commonData is encoded once and reused both in the body and in the signed text.
      String commonData = Codec.encode(common.toString());

      JSONArray dataList = new JSONArray();
      if (stacks != null && !stacks.isEmpty()) {
        // CPU and memory figures are read again for each stack, and the cpu, mem and stack objects
        // are nested as JSON strings rather than as objects.
        for (String stack : stacks) {
          JSONObject itemObj = new JSONObject();
          JSONObject cpuObj = new JSONObject();
          cpuObj.put("cpu_info_s", DeviceInfo.getCpuInfo());
          cpuObj.put("cpu_core_c", PerfMonitor.getInstance().getCpuCoreCount());

          JSONObject memObj = new JSONObject();
          memObj.put("mem_t_s", PerfMonitor.getInstance().getTotalMemory());

          JSONObject stackObj = new JSONObject();
          stackObj.put("stack_s", stack);

          itemObj.put("sdk_time", sdkTime);
          itemObj.put("sdk_start_time", CoreConfig.getInstance().getStartTime());
          itemObj.put("cpu_d", cpuObj.toString());
          itemObj.put("mem_d", memObj.toString());
          itemObj.put("stack_d", stackObj.toString());
          dataList.put(itemObj);
        }
      }

      String data = Codec.encode(dataList.toString());
      //  1： 序列化 2、生成签名sign签名
      String sign = SignUtil.sign(appKey + "api_ver=1.0" + "&common=" + commonData + "&data=" + data);
      jsonObject.put("common", commonData);
      jsonObject.put("data", data);
      jsonObject.put("api_ver", "1.0");
      jsonObject.put("sign", sign);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return jsonObject.toString();
  }

  @Override
  public Object parseResponse(Map<String, List<String>> headers, Object result) throws IOException {
    // The response object is passed through unchanged.
    return result;
  }

  @Override
  public byte[] getBody() {
    // The body is rebuilt on each call, so CPU, memory and config values reflect the moment
    // getBody runs.
    String body = buildBody();
    return gzip(body);
  }

  @Override
  public Map<String, Object> getParams() {
    return null;
  }

  @Override
  public void onSuccess(ErrorInfo errorInfo) {
  }

  @Override
  public void onFailure(String errorBody, ErrorInfo errorInfo) {
  }

  public void putOfflineFlag(JSONObject jsonObject, int isDataOffline) {
    // A null object is ignored; otherwise "ofl" is set to the given value, replacing any earlier
    // one.
    if (jsonObject != null) {
      try {
        jsonObject.put("ofl", isDataOffline);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
