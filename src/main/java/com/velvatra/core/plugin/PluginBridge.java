/*
 * Bridges the ad core and a plugin layer in both directions. Outgoing, callInit, callFilled and
 * callServerCompare each build a parameter map and pass it to the plugin listener from MHandler as
 * events 0, 1 and 2; if no listener is present they only log a warning. Incoming, registerProxy
 * gives the plugin a reflective listener whose callback method feeds onCallback, which routes type
 * 0 to handlePriceResult and type 1 to handleServerCompare. The two pending maps link the
 * directions: a request or callback is stored under a key, and the matching result removes it, so
 * each key is answered at most once.
 */
package com.velvatra.core.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.ad.Constants;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.common.AdResult;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.host.ApiHost;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.tracking.EventTracker;
import com.velvatra.core.util.CommonInfo;
import com.velvatra.core.util.IdGenerator;
import com.velvatra.core.log.Logger;
import com.velvatra.core.util.NetworkUtil;
import com.velvatra.core.util.PriceUtil;
import com.velvatra.ctv.MHandler;
import com.velvatra.ctv.PluginListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 核心层插件桥接器，通过反射代理向插件层注册回调监听器。
 * 功能：向插件层发送事件（初始化、广告源填充、服务端比价），并分发插件层返回的回调结果。
 */
public class PluginBridge {
    public static String TAG = "a";
    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    public static volatile PluginBridge instance;

    /**
     * Set by the first registerProxy call whether or not registration succeeds, so registration is
     * attempted once per instance.
     */
    public boolean hooked;
    public Context appContext;
    /** 未处理的竞价回调（tid -> AdResult），事件触发时取出并处理 */
    public Map<String, AdResult> pendingRequests;
    /** 未处理的服务端比价回调（cp_id -> ResultCallback），事件触发时取出并处理 */
    public Map<String, ResultCallback> pendingCallbacks;

    /**
     * 构造，持有 Application Context，初始化内部数据结构
     */
    public PluginBridge(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity
        // or other short-lived context passed in.
        this.appContext = context.getApplicationContext();
        // ConcurrentHashMap lets puts from the sending side and removals from the callback path
        // overlap without external locking.
        pendingRequests = new ConcurrentHashMap<>();
        pendingCallbacks = new ConcurrentHashMap<>();
    }

    /**
     * 获取单例，DCL 双重校验，线程安全
     *
     * @param context Context，用于获取 Application Context
     * @return PluginBridge 单例实例
     */
    public static PluginBridge getInstance(Context context) {
        // The context matters only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            synchronized (PluginBridge.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new PluginBridge(context);
                }
            }
        }
        return instance;
    }

    /**
     * 通过反射将监听器代理注册到插件层，仅执行一次（hooked 标记防重复注册）。
     * 注册成功后，插件层通过统一回调接口分发事件，核心层通过 onCallback 统一处理。
     */
    public final void registerProxy() {
        // The flag is set before the attempt, so a failed class lookup or invoke is not retried on
        // later calls.
        if (!hooked) {
            hooked = true;
            try {
                Class<?> listenerCls = Class.forName(Constants.Plugin.LISTENER_CLASS);
                // The proxy implements a listener type found by name at runtime, so this class
                // needs no compile-time reference to it.
                Object proxy = Proxy.newProxyInstance(listenerCls.getClassLoader(), new Class[]{listenerCls},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args)
                                    throws Throwable {
                                // Only the named callback method with exactly two arguments is
                                // forwarded: the first is unboxed as the event type and the second
                                // is cast to the data map. Every call, forwarded or not, returns
                                // null.
                                if (Constants.Plugin.CALLBACK_METHOD.equals(method.getName())) {
                                    if (args != null && args.length == 2) {
                                        int type = (Integer) args[0];
                                        Map<String, Object> map = (Map<String, Object>) args[1];
                                        onCallback(type, map);
                                    }
                                }
                                return null;
                            }
                        });
                // 反射调用注册方法，把代理交给插件层
                Class.forName(Constants.Plugin.HANDLER_CLASS)
                        .getDeclaredMethod(Constants.Plugin.REGISTER_METHOD, listenerCls).invoke(null, proxy);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 发送初始化配置到插件层（事件类型 0）。
     * 包含：tc、tpc、p_k、p_k_i、co_m、设备名（de_n）、u_d。
     *
     * @param strategyCfg AppStrategy，策略配置
     */
    public void callInit(AppStrategy strategyCfg) {
        // Registering first puts the result listener in place before the plugin receives its
        // initial configuration.
        registerProxy();
        PluginListener pluginListener = MHandler.getPluginListener();
        if (pluginListener != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("tc", strategyCfg.getTc());
            params.put("tpc", strategyCfg.getTpc());
            params.put("p_k", strategyCfg.getPk());
            params.put("p_k_i", strategyCfg.getPkId());
            // co_m is sent as the string form of CommonInfo.build(), not as a nested object.
            params.put("co_m", CommonInfo.build().toString());
            params.put("de_n", CoreConfig.getInstance().getDeviceName());
            params.put("u_d", ApiHost.getInstance().getUserId());
            Logger.debug(TAG, "callInit >> " + params);
            pluginListener.onEvent(0, params);
        } else {
            Logger.warn(TAG, "callInit >> return");
        }
    }

    /**
     * 通知插件层有广告源填充成功（事件类型 1），并按生成的 tid 登记待处理的竞价请求。
     *
     * @param info AdTrackingInfo，追踪信息
     * @param request AdResult，待插件返回价格的请求
     * @param adapter MCMediationAdapter，插件 Adapter 实例
     */
    public void callFilled(AdTrackingInfo info, AdResult request, MCMediationAdapter adapter) {
        PluginListener pluginListener = MHandler.getPluginListener();
        if (pluginListener != null) {
            // The tid combines the request id, the ad source id and the current time. It is
            // written back into info and becomes the pendingRequests key that handlePriceResult
            // later looks up through m_t_d.
            String tid = IdGenerator.create(info.getRequestId(), String.valueOf(info.getAdsourceId()),
                    System.currentTimeMillis());
            info.setTid(tid);
            // Stored in the singleton's map before the event is sent, so a price result delivered
            // during onEvent already finds its request.
            PluginBridge.getInstance(CoreConfig.getInstance().getContext()).addPendingRequest(tid, request);
            HashMap<String, Object> params = new HashMap<>();
            JSONObject data = new JSONObject();
            // A failure while filling the JSON is swallowed, and the fields added up to that point
            // are still sent.
            try {
                data.put("req_id", info.getRequestId());
                data.put("mediation_id", String.valueOf(info.getMediationId()));
                data.put("mediation_pl_id", info.getMediationPlacementId());
                data.put(Constants.Plugin.SDK_VERSION_KEY, VELVATRA.getSDKVersionName());
                data.put(Constants.Plugin.EXTRA_KEY, info.getExtra());
            } catch (Throwable ignore) {
            }
            params.put("data", data);
            params.put("adsourceId", info.getAdsourceId());
            params.put("m_t_d", tid);
            // The adapter instance itself goes into the map, so the plugin receives the live
            // object rather than a description of it.
            params.put("adt", adapter);
            params.put("med_id", info.getMediationId());
            Logger.debug(TAG, "callFilled >> " + params);
            pluginListener.onEvent(1, params);
        } else {
            Logger.warn(TAG, "callFilled >> return");
        }
    }

    /**
     * 将服务端比价请求发送到插件层执行（事件类型 2）。
     * 插件层通过回调（事件类型 1）返回结果，由 handleServerCompare 处理。
     *
     * @param plId    插件标识
     * @param cpId    比价请求标识
     * @param postData 比价数据
     */
    public void callServerCompare(String plId, String cpId, JSONObject postData) {
        // No entry is added to pendingCallbacks here. The caller must register the cp_id through
        // addPendingCallback for handleServerCompare to find a callback.
        PluginListener pluginListener = MHandler.getPluginListener();
        if (pluginListener != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("pl_id", plId);
            params.put("cp_id", cpId);
            params.put("data", postData);
            Logger.debug(TAG, "callServerCompare >> " + params);
            pluginListener.onEvent(2, params);
        } else {
            Logger.warn(TAG, "callServerCompare >> return");
        }
    }

    /**
     * 统一事件回调入口，接收插件层触发的回调。
     * 根据事件类型分发：0 → handlePriceResult，1 → handleServerCompare，其余忽略。
     *
     * @param type 事件类型（0=竞价结果,1=比价结果）
     * @param map 事件数据 Map
     */
    public final void onCallback(int type, Map<String, Object> map) {
        // Callback type numbers differ from the outgoing event numbers: 0 is a price result, 1 is
        // a server-compare result, and any other type is only logged.
        Logger.debug(TAG, "onCallback >> " + map);
        switch (type) {
            case 0:
                // Exceptions from each handler are swallowed, so a malformed map does not
                // propagate back into the plugin's call.
                try {
                    handlePriceResult(map);
                } catch (Throwable e) {
                }
                break;
            case 1:
                try {
                    handleServerCompare(map);
                } catch (Throwable e) {
                }
                break;
        }
    }

    /**
     * 处理竞价结果事件（事件类型 0）。
     * 从事件 map 中提取：价格（prc）、错误（err）、URL、开始/结束时间、时长。
     * 按 tid（m_t_d）从 pendingRequests 中取出原始请求，
     * 若无错误且价格 > 0：上报 ctv_prc 事件 + 成功追踪 + 应用价格；
     * 否则：上报 ctv_prc 失败事件 + 失败追踪。
     *
     * @param map 事件 Map
     */
    public final void handlePriceResult(Map<String, Object> map) {
        // Captured on entry and used as the end time in trackPrice, while start_t comes from the
        // plugin.
        long current = System.currentTimeMillis();
        String tid = NetworkUtil.getString(map, "m_t_d");
        double price = NetworkUtil.getDouble(map, "prc");
        String err = NetworkUtil.getString(map, "err");
        String plUrl = NetworkUtil.getString(map, "url");
        long start = NetworkUtil.getLong(map, "start_t");
        long end = NetworkUtil.getLong(map, "end_t");
        long time = NetworkUtil.getLong(map, "time");
        if (pendingRequests != null && !TextUtils.isEmpty(tid)) {
            // remove rather than get, so a second result with the same tid finds nothing and is
            // ignored.
            AdResult req = pendingRequests.remove(tid);
            if (req != null) {
                AdTrackingInfo trackingInfo = req.getAd().getTrackingInfo();
                // Example: prc 1.5 with an empty err takes the success path and applies 1.5 to the
                // tracking info. A prc of 0, or any non-empty err, takes the failure path, which
                // tracks a price of 0.0.
                if (TextUtils.isEmpty(err) && price > 0) {
                    EventTracker.trackTiming("ctv_prc", trackingInfo.getTrackId(), start, end, time, "1", "1", "");
                    EventTracker.trackPrice(trackingInfo, "1", start, current, price);
                    PriceUtil.applyPrice(trackingInfo, req.getSource(), price);
                } else {
                    EventTracker.trackError("ctv_prc", "", err, plUrl, trackingInfo.getTrackId(), "", "", "", "",
                            "");
                    EventTracker.trackPrice(trackingInfo, "0", start, current, 0.0);
                }
            }
        }
    }

    /**
     * 处理服务端比价回调事件（事件类型 1）。
     * 从事件 map 中提取：pl_id、cp_id、data、err、url、时间参数。
     * 按 cp_id 从 pendingCallbacks 中取出 ResultCallback，
     * 有错误或无数据则调用 onError，否则调用 onResult。
     *
     * @param map 事件 Map
     */
    public final void handleServerCompare(Map<String, Object> map) {
        String plId = NetworkUtil.getString(map, "pl_id");
        String cpId = NetworkUtil.getString(map, "cp_id");
        String data = NetworkUtil.getString(map, "data");
        String err = NetworkUtil.getString(map, "err");
        String plUrl = NetworkUtil.getString(map, "url");
        // Boxed Longs because ResultCallback.onResult takes Long parameters.
        Long start = NetworkUtil.getLong(map, "start_t");
        Long end = NetworkUtil.getLong(map, "end_t");
        Long time = NetworkUtil.getLong(map, "time");
        if (pendingCallbacks != null && !TextUtils.isEmpty(cpId)) {
            // Removed before dispatch, so each registered callback fires at most once even if the
            // plugin repeats a cp_id.
            ResultCallback cb = pendingCallbacks.remove(cpId);
            if (cb != null) {
                // A non-empty error string wins even when data is present. Null data is reported
                // as "empty result", while an empty but non-null string still reaches onResult.
                if (!TextUtils.isEmpty(err)) {
                    cb.onError(plId, err, plUrl);
                } else if (data == null) {
                    cb.onError(plId, "empty result", plUrl);
                } else {
                    cb.onResult(plId, data, start, end, time, plUrl);
                }
            }
        }
    }

    /**
     * 添加待处理竞价请求到 pendingRequests
     */
    public void addPendingRequest(String tid, AdResult req) {
        // Empty tids and null requests are dropped, matching handlePriceResult, which never looks
        // up an empty tid.
        if (pendingRequests != null && !TextUtils.isEmpty(tid) && req != null) {
            pendingRequests.put(tid, req);
        }
    }

    /**
     * 添加服务端比价回调到 pendingCallbacks
     */
    public void addPendingCallback(String cpId, ResultCallback cb) {
        // Only a null callback is rejected; cpId is stored as given, and handleServerCompare looks
        // up only non-empty cp_id values.
        if (pendingCallbacks != null && cb != null) {
            pendingCallbacks.put(cpId, cb);
        }
    }

    /**
     * 服务端比价结果回调接口
     */
    public interface ResultCallback {
        /**
         * 比价执行成功回调
         *
         * @param plId   插件标识
         * @param result 比价结果数据
         * @param start  开始时间
         * @param end    结束时间
         * @param time   耗时
         * @param url    比价 URL
         */
        void onResult(String plId, String result, Long start, Long end, Long time, String url);

        /**
         * 比价执行失败回调
         *
         * @param plId   插件标识
         * @param error  错误信息
         * @param url    比价 URL
         */
        void onError(String plId, String error, String url);
    }
}
