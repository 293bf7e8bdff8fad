/*
 * Sends real-time (RT) requests in three ways and funnels all of them through dispatchRequest.
 * Polling is a self-rescheduling Runnable started by startPolling and stopped by stopPolling.
 * On-demand requests are debounced per request key against the time stamped in lastRequestTimes.
 * Custom requests are delayed by 300ms and merged, and sent later by flushPendingCustomRt if RT is
 * not ready yet. dispatchRequest sends through the ChannelSelector when one is set and otherwise
 * through a standalone RealtimeRequest. A success clears failureCount and pausedCycles, and a
 * failure increments failureCount, which pollTick reads to pause polling. State is shared through
 * volatile and atomic fields, and only start and stop take the lock.
 */
package com.velvatra.core.strategy;

import android.content.Context;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.channel.ChannelSelector;
import com.velvatra.core.channel.TraceIdGenerator;
import com.velvatra.core.log.Logger;
import com.velvatra.core.task.TaskExecutor;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.report.RealtimeRequest;
import com.velvatra.core.report.RequestListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * RT 轮询 + 按需 RT 请求调度器。
 * <p>
 * 功能:
 * <ul>
 *   <li>轮询：根据 intervalMs 周期性触发 type="none" RT 请求</li>
 *   <li>按需：触发 type="smart_cache"/"placement" 等定向 RT 请求</li>
 *   <li>防抖：按需请求对同一请求 key 在 intervalMs 内只发送一次</li>
 *   <li>熔断：连续失败 {@code MAX_FAILURES} 次后暂停轮询，第 {@code MAX_PAUSED_CYCLES} 个周期时恢复</li>
 * </ul>
 * <p>
 * 接口：
 * <ol>
 *   <li>请求拼接：
 *     <ul>
 *         <li>轮询：type="none"</li>
 *         <li>按需：
 *             <ul>
 *                <li>type="smart_cache"，携带 format 参数（逗号分隔，例：banner,interstitial）</li>
 *                <li>type="placement"，携带 placement id（逗号分隔，例：place_id0,place_id1）</li>
 *             </ul>
 *         </li>
 *     </ul>
 *   </li>
 *   <li>防抖逻辑
 *       <ul>
 *         <li>按需：每个 key 在 intervalMs 内只触发 1 次；自定义 RT 调度后下一次按需请求跳过防抖</li>
 *       </ul>
 *   </li>
 *   <li>熔断
 *       <ul>
 *         <li>触发熔断：连续 {@code MAX_FAILURES} 次失败</li>
 *         <li>熔断效果：跳过轮询，直到第 {@code MAX_PAUSED_CYCLES} 个周期自动继续</li>
 *         <li>成功恢复：成功 1 次后，失败计数重置；按需请求发出时也重置失败计数</li>
 *       </ul>
 *   </li>
 *   <li>单例
 *         通过 {@link #getInstance()} 获取单例
 *   </li>
 * </ol>
 *
 * </p>
 *
 */
public class RealTimeStrategyManager {

    public static final String TAG = "RealTimeStrategyManager";
    /** 连续失败达到此值后暂停轮询 */
    public static final int MAX_FAILURES = 3;
    /** 熔断后暂停的轮询周期数 */
    public static final int MAX_PAUSED_CYCLES = 5;

    /** 单例实例 */
    public static volatile RealTimeStrategyManager INSTANCE;

    /**
     * When null, dispatchRequest falls back to a standalone RealtimeRequest, and requestOnDemand
     * logs the channel as HTTPS-only.
     */
    public volatile ChannelSelector requester;

    /** 轮询间隔，同时作为按需请求的防抖窗口 */
    public volatile long intervalMs = RealTimeConfig.DEFAULT_INTERVAL_MS;

    /** 轮询任务是否正在运行 */
    public volatile boolean polling = false;

    /** 轮询任务 Future */
    public volatile ScheduledFuture<?> pollFuture;

    /** 轮询任务 Runnable */
    public volatile Runnable pollTask;

    /** 连续失败计数（线程安全） */
    public final AtomicInteger failureCount = new AtomicInteger(0);

    /** 当前已暂停的轮询周期数 */
    public volatile int pausedCycles = 0;

    /** 轮询启停同步锁 */
    public final Object lock = new Object();

    /** 防抖缓存：记录各维度最近一次 RT 请求时间 */
    public final ConcurrentHashMap<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /** 自定义 RT 延迟任务 Future：新的调度会取消旧任务 */
    public volatile ScheduledFuture<?> customRtFuture;

    /** scheduleCustomRt 延迟任务 */
    public Runnable customRtTask;

    /** 自定义 RT：RT 未就绪时置位，待 RT 就绪后补发 type="app" */
    public volatile boolean pendingCustomRt;

    /** 自定义 RT 调度后置位：下一次按需请求跳过防抖，使用后清除 */
    public volatile boolean bypassOnce;

    /** 自定义 RT 固定延迟：合并短时间内多次调度，只保留最后一个，RT 未就绪时先标记，待 RT 就绪后补发 */
    public static final long CUSTOM_RT_DELAY_MS = 300L;

    /**
     * requestOnDemand reports a debounce skip or a disabled RT channel through onSkipped;
     * dispatchRequest reports a null context, a failed request or a fallback onProgress through
     * onError.
     */
    public interface Callback {
        void onSuccess();

        void onError(String reason);

        void onSkipped();
    }

    /**
     * 获取单例实例。
     */
    public static RealTimeStrategyManager getInstance() {
        // Double-checked locking; INSTANCE is volatile, so a thread that sees it non-null also
        // sees a fully built instance.
        if (INSTANCE == null) {
            synchronized (RealTimeStrategyManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RealTimeStrategyManager();
                }
            }
        }
        return INSTANCE;
    }

    public ChannelSelector getRequester() {
        return requester;
    }

    /**
     * 构建防抖 key：</br>
     * type=smart_cache -> "smart_cache:format" </br>
     * type=placement -> "placement:placementId" </br>
     * 其他 type -> type 本身；type 为空 -> "_unknown"
     */
    public static String buildRequestKey(String type, String placementIds, String formats) {
        // Only placement ids are sorted; formats are kept verbatim, so "banner,interstitial" and
        // "interstitial,banner" debounce separately. Any other type such as "none" or "app"
        // ignores both ids and formats.
        if (type == null || type.isEmpty()) return "_unknown";
        if ("placement".equals(type)) {
            // 例入参："adb,zjk"→标准化后固定为"adb,zjk"; "zjk,adb"→标准化后固定为"adb,zjk"
            return "placement:" + (placementIds == null || placementIds.isEmpty() ? "" : normalizePlacementIds(placementIds));
        }
        if ("smart_cache".equals(type)) {
            return "smart_cache:" + (formats == null || formats.isEmpty() ? "" : formats);
        }
        return type;
    }

    /**
     * placement_id 标准化：按字典序排序，保证 "adb,zjk" 与 "zjk,adb" 防抖 key 一致。
     */
    public static String normalizePlacementIds(String placementIds) {
        try {
            // Items are not trimmed, and split drops trailing empty items, so "zjk,adb," becomes
            // "adb,zjk".
            String[] arr = placementIds.split(",");
            // A single id (no comma) is returned unchanged, which also covers an input that split
            // leaves with one element.
            if (arr.length <= 1) return placementIds;
            java.util.Arrays.sort(arr);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(arr[i]);
            }
            return sb.toString();
        } catch (Throwable ignored) {
        }
        return placementIds;
    }

    public void setRequester(ChannelSelector requester) {
        this.requester = requester;
    }


    /**
     * 获取轮询状态。
     */
    public boolean isPollingActive() {
        return polling;
    }

    /**
     * 轮询开始：配置为空或 RT 未开启时忽略；轮询已在运行时忽略重复调用。
     */
    public void startPolling(RealTimeConfig config) {
        // A disabled config leaves any running poll untouched; only stopPolling ends it.
        if (config == null || !config.isRtEnabled()) return;

        // The lock makes the check-and-set of polling atomic against stopPolling and concurrent
        // starts.
        synchronized (lock) {
            if (polling) {
                return;
            }
            polling = true;
            // The config value is used as is, without the 30-second floor that setIntervalMs
            // applies.
            intervalMs = config.getIntervalMs();
            failureCount.set(0);
            pausedCycles = 0;

            Logger.log(TAG, "startPolling: intervalMs=" + intervalMs);

            pollTask = new Runnable() {
                @Override
                public void run() {
                    // A tick that was already queued when stopPolling ran exits here without
                    // sending anything.
                    if (!polling) {
                        return;
                    }
                    // Swallowing errors keeps a throwing tick from breaking the reschedule below.
                    try {
                        pollTick();
                    } catch (Throwable ignored) {
                    }
                    // A chain replaced by a later startPolling ends here, so only one chain runs.
                    if (polling && pollTask == this) {
                        // intervalMs is read afresh on every run, so setIntervalMs takes effect
                        // from the next scheduled tick.
                        pollFuture = TaskExecutor.getInstance().schedule(this, intervalMs);
                    }
                }
            };
            // The first tick fires after one full interval, not immediately.
            pollFuture = TaskExecutor.getInstance().schedule(pollTask, intervalMs);
        }
    }

    /**
     * 停止轮询。
     */
    public void stopPolling() {
        synchronized (lock) {
            // polling is cleared before the cancel, and cancel(false) does not interrupt a running
            // tick; that tick then sees polling false and does not reschedule.
            polling = false;
            if (pollFuture != null) {
                pollFuture.cancel(false);
                pollFuture = null;
            }
            Logger.log(TAG, "stopPolling");
        }
    }

    /**
     * 动态更新轮询间隔（最小 30 秒）。
     *
     * @param intervalMs 毫秒间隔
     */
    public void setIntervalMs(long intervalMs) {
        // Example: 10_000 becomes 30_000. The value is both the poll period and the on-demand
        // debounce window.
        this.intervalMs = Math.max(intervalMs, RealTimeConfig.MIN_INTERVAL_MS);
    }

    /**
     * 按需 RT 请求：同一 key 在 intervalMs 内只请求一次。
     *
     * @param type       RT 请求类型（如 "smart_cache"/"placement"）
     * @param placeIds   广告位 ID（placement 类型时使用）
     * @param formats    定向格式，逗号分隔（smart_cache 类型时使用）
     * @param callback   结果回调，可为 null
     */
    public void requestOnDemand(String type, String placeIds, String formats,
                                Callback callback) {
        // A key never requested gives last=0, so elapsed equals the current epoch time and always
        // passes. Example: with window 60000 and the key last sent 20000ms ago, 20000 < 60000
        // skips the request unless bypass is set.
        long now = System.currentTimeMillis();
        String key = buildRequestKey(type, placeIds, formats);
        long last = 0L;
        Long v = lastRequestTimes.get(key);
        if (v != null) last = v;
        long elapsed = now - last;
        // The flag is read once, so the log line, the debounce check and the clearing below all
        // agree on one value.
        boolean bypass = bypassOnce;
        long window = intervalMs;

        Logger.log(TAG, "requestOnDemand: type=" + type + ", plIds=" + placeIds + ", format=" + formats + ", key=" + key + ", sinceLastReq=" + elapsed + "ms, window=" + window + "ms, failures=" + failureCount.get() + ", bypass=" + bypass);

        // 防抖：同 key 在防抖窗口内跳过（自定义 RT 触发时 bypassOnce=true 跳过防抖）
        if (elapsed < window && !bypass) {
            Logger.log(TAG, "requestOnDemand: anti-spam skip key=" + key + " (" + elapsed + "ms < " + window + "ms)");
            if (callback != null) {
                callback.onSkipped();
            }
            return;
        }
        // bypass 只消费 1 次
        if (bypass) {
            // The token is used up here, before the RT channel check, so it is spent even if the
            // request is then skipped at the next step.
            bypassOnce = false;
            Logger.log(TAG, "requestOnDemand: bypass token consumed, anti-spam window restarted");
        }

        // StrategyManager decides whether the RT channel may be used; no counters change when it
        // refuses.
        if (!StrategyManager.getInstance(CoreConfig.getInstance().getContext()).shouldUseRtChannel()) {
            Logger.log(TAG, "requestOnDemand: RT not enabled, skip");
            if (callback != null) {
                callback.onSkipped();
            }
            return;
        }

        // 正常 RT 请求：熔断计数归零
        failureCount.set(0);
        // Clearing both counters also ends a polling pause, so the next poll tick sends again.
        pausedCycles = 0;

        Logger.log(TAG, "requestOnDemand: executing RT request, channel=" + (requester != null ? "TCP/HTTPS" : "HTTPS-only"));

        // 请求来源：smart_cache=4，其他=1
        int sourceType = "smart_cache".equals(type) ? 4 : 1;
        dispatchRequest(type, placeIds, formats, sourceType, callback);
    }

    /**
     * 若有待补发的自定义 RT 且 RT 已就绪，则补发 type=app 请求。
     */
    public void flushPendingCustomRt() {
        // The flag stays set until the RT channel is usable, so callers can invoke this
        // repeatedly.
        if (!pendingCustomRt) return;
        if (!StrategyManager.getInstance(CoreConfig.getInstance().getContext()).shouldUseRtChannel()) return;
        pendingCustomRt = false;
        Logger.log(TAG, "flushPendingCustomRt: RT ready, flush pending custom RT (type=app)");
        dispatchRequest("app", null, null, 2, null);
    }

    /**
     * 分发请求到渠道层并处理响应。
     *
     * @param rtFrom RT 请求来源类型，由调用方显式指定（0=轮询，1=按需，2=自定义 RT，4=smart_cache 按需）
     */
    public final void dispatchRequest(String type, String placeIds, String formats, int rtFrom, Callback callback) {
        // The key is stamped before the context check and before any result, so a failed or
        // errored request still starts its debounce window. Poll and custom requests stamp "none"
        // and "app", which debounce on-demand calls of those types.
        String key = buildRequestKey(type, placeIds, formats);
        lastRequestTimes.put(key, System.currentTimeMillis());

        final Context context = CoreConfig.getInstance().getContext();
        // Without a context nothing is sent, but the key stays stamped.
        if (context == null) {
            if (callback != null) {
                callback.onError("context is null");
            }
            return;
        }

        if (requester != null) {
            requester.sendRtRequest(type, placeIds, formats, rtFrom, new ChannelSelector.Callback() {
                @Override
                public void onSuccess(JSONObject response, String reqType) {
                    failureCount.set(0);
                    pausedCycles = 0;
                    try {
                        // Errors from response handling are swallowed so the counters reset and
                        // the callback still fires.
                        StrategyManager.getInstance(context).onRtResponse(response, reqType);
                    } catch (Throwable ignored) {
                    }
                    Logger.log(TAG, "RT request success: type=" + reqType);
                    if (callback != null) callback.onSuccess();
                }

                @Override
                public void onError(String reason) {
                    // Only the count is raised here; pollTick compares it with MAX_FAILURES on its
                    // next run.
                    int newCount = failureCount.incrementAndGet();
                    Logger.log(TAG, "RT request failed: type=" + type + ", failures=" + newCount + ", msg=" + reason);
                    if (callback != null) callback.onError(reason);
                }
            });
            return;
        }

        // 原路径：无 requester 时，回退到独立 HTTPS 渠道（RealtimeRequest）
        String traceId = TraceIdGenerator.generate();
        RealtimeRequest rtRequest = new RealtimeRequest(context, type, placeIds, formats, traceId, rtFrom);
        rtRequest.load(0, new RequestListener() {
            @Override
            public void onResult(int code, Object data) {
                // Success clears both counters here too, ending any pause.
                failureCount.set(0);
                pausedCycles = 0;

                try {
                    if (data instanceof JSONObject) {
                        // Non-JSON data is dropped. The request's own type is passed, whereas the
                        // selector path passes the reqType it gets back.
                        StrategyManager.getInstance(context).onRtResponse((JSONObject) data, type);
                    }
                } catch (Throwable ignored) {
                }

                Logger.log(TAG, "RT request success: type=" + type + ", traceId=" + traceId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int status) {
                // Reported as an error to the caller, but failureCount is not raised.
                if (callback != null) callback.onError("request canceled");
            }

            @Override
            public void onError(int status, String message, ErrorInfo errorInfo) {
                int newCount = failureCount.incrementAndGet();
                Logger.log(TAG, "RT request failed: type=" + type + ", failures=" + newCount + ", msg=" + message);
                if (callback != null) callback.onError(message);
            }

            @Override
            public void onStatusChanged(int status) {

            }
        });
    }

    /**
     * onCustomMapChanged 的 RT 触发：固定延迟 300ms，短时间内多次调度只保留最后一个；RT 未就绪时先标记，待 RT 就绪后由 flushPendingCustomRt 补发。
     *
     */
    public void scheduleCustomRt() {

        // 取消上一个延迟任务：只保留最后一个
        if (customRtFuture != null) {
            // cancel(false) does not stop a task already running. Three calls within 300ms leave
            // only the last task to run.
            customRtFuture.cancel(false);
        }


        // 下一次按需请求跳过防抖
        bypassOnce = true;
        Logger.log(TAG, "onCustomMapChanged: bypassAntiSpamOnce=true, scheduling type=app RT");

        customRtTask = new Runnable() {
            @Override
            public void run() {
                // RT readiness is checked when the delayed task runs, not when it is scheduled.
                if (StrategyManager.getInstance(CoreConfig.getInstance().getContext()).shouldUseRtChannel()) {
                    // RT 已就绪：清除待补发标记并立即请求
                    pendingCustomRt = false;
                    dispatchRequest("app", null, null, 2, null);
                } else {
                    // RT 未就绪：标记待补发
                    pendingCustomRt = true;
                    Logger.log(TAG, "onCustomMapChanged: RT not ready (shouldUseRtChannel=false), mark pendingCustomRt");
                }
            }
        };
        customRtFuture = TaskExecutor.getInstance().schedule(customRtTask, CUSTOM_RT_DELAY_MS);

    }

    /**
     * 轮询单次执行：发送 type=none 请求，熔断期间跳过。
     */
    public final void pollTick() {
        // While RT is off, pausedCycles does not advance, so the pause only counts ticks taken
        // while RT is on.
        if (!StrategyManager.getInstance(CoreConfig.getInstance().getContext()).shouldUseRtChannel()) {
            Logger.log(TAG, "onPollingTick: RT not enabled or strategy expired, skip");
            return;
        }

        // Trace: once failures reach 3, ticks one to four raise pausedCycles to 1 through 4 and
        // return. The fifth tick reaches 5, resets both counters and sends the request.
        if (failureCount.get() >= MAX_FAILURES) {
            pausedCycles++;
            if (pausedCycles < MAX_PAUSED_CYCLES) {
                Logger.log(TAG, "onPollingTick: paused (cycle " + pausedCycles + "/5)");
                return;
            }
            Logger.log(TAG, "onPollingTick: resuming after " + pausedCycles + " paused cycles");
            failureCount.set(0);
            pausedCycles = 0;
        }
        dispatchRequest("none", null, null, 0, null); // type="none"是轮询请求，发送给tcp/https通道，来源是轮询，设置为0
    }
}
