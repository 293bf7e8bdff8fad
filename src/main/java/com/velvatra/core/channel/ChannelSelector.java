package com.velvatra.core.channel;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.report.RealtimeRequest;
import com.velvatra.core.report.RequestListener;
import com.velvatra.core.rpc.ResultCallback;
import com.velvatra.core.rpc.RpcRequest;
import com.velvatra.core.rpc.TcpRpcDispatcher;
import com.velvatra.core.signing.CanonicalJson;
import com.velvatra.core.signing.HmacSigner;
import com.velvatra.core.strategy.RealTimeConfig;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.tcp.TcpConnection;
import com.velvatra.core.tracking.EventTracker;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * ChannelSelector - channel selector
 * Decides between HTTPS and TCP channels
 * Provides single entry point for sending RT requests and AppStrategy requests
 */
public class ChannelSelector {
    public static final String TAG = "ChannelSelector";

    // Paths
    public static final String RT_PATH = "/v2/open/mmed_rt";
    public static final String APP_STRATEGY_PATH = "/v2/open/mmed_app";
    public static final String API_VERSION = "1.0";
    public static final String BIZ_RT = "rt";
    public static final String BIZ_APP_STRATEGY = "app_strategy";

    public static final int RETRY_NONE = 0;
    
    /**
     * Guards initTcp and shutdownTcp, which replace tcpClient, rpcDispatcher, hmacSigner and
     * currentConfig together. The fields are volatile because the send paths read them without
     * taking this lock.
     */
    public final Object lock = new Object();
    public volatile TcpConnection tcpClient;
    public volatile TcpRpcDispatcher rpcDispatcher;
    public volatile HmacSigner hmacSigner;
    public volatile RealTimeConfig currentConfig;
    // session-level failure flag: disabled after errors until next initTcp()
    public volatile boolean sessionDisabled = false;

    /**
     * Reset sessionDisabled
     */
    public void resetSessionDisabled() {
        // Only clears the flag. TCP stays unusable until a running dispatcher also exists.
        this.sessionDisabled = false;
    }

    /**
     * Shut down TCP resources
     */
    public void shutdownTcp() {
        synchronized (lock) {
            // The dispatcher is stopped before its connection is closed. All four fields are
            // nulled, so isTcpAvailable reports false afterwards.
            if (rpcDispatcher != null) {
                rpcDispatcher.stop();
                rpcDispatcher = null;
            }
            if (tcpClient != null) {
                tcpClient.close();
                tcpClient = null;
            }
            hmacSigner = null;
            currentConfig = null;
            Logger.log(TAG, "shutdownTcp: TCP resources released");
        }
    }

    /**
     * Initialize TCP connection from the realtime config
     *
     * @param config    RealTimeConfig
     * @param masterKey master key, required for HMAC
     * @param salt      HMAC salt bytes, required for HMAC
     */
    public void initTcp(RealTimeConfig config, byte[] masterKey, byte[] salt) {
        // Returns before touching existing state, so a disabled or address-less config leaves any
        // earlier connection running.
        if (config == null || !config.isTcpEnabled() || TextUtils.isEmpty(config.getTcpAddr())) {
            Logger.log(TAG, "initTcp: TCP not configured, skip");
            return;
        }
        synchronized (lock) {
            // skip if config unchanged and TCP is healthy
            if (currentConfig != null
                    && currentConfig.sameAs(config)
                    && rpcDispatcher != null && rpcDispatcher.isRunning()
                    && !sessionDisabled) {
                Logger.log(TAG, "initTcp: skip (cfg unchanged + tcp ready, addr=" + config.getTcpAddr() + ")");
                return;
            }

            // tear down existing TCP before reinitializing
            shutdownTcp();
            // A rebuilt connection starts a fresh session, so failures on the previous one no
            // longer block TCP.
            sessionDisabled = false;

            // create TCP connection
            tcpClient = new TcpConnection(config.getTcpAddr());

            // create the dispatcher.
            rpcDispatcher = new TcpRpcDispatcher(tcpClient);

            // create HMAC signer
            if (masterKey != null && masterKey.length > 0 && salt != null && salt.length > 0) {
                // Both key and salt must be non-empty. Without them frames are sent with no mac
                // and responses are not verified.
                hmacSigner = new HmacSigner(masterKey, salt);
                Logger.log(TAG, "initTcp: HMAC enabled");
            } else {
                hmacSigner = null;
                Logger.log(TAG, "initTcp: HMAC disabled (masterKey or salt missing)");
            }

            // start the dispatcher
            rpcDispatcher.start();

            // Stored only after the dispatcher starts, so the unchanged-config check above matches
            // only a fully built setup.
            currentConfig = config;
            Logger.log(TAG, "initTcp: TCP initialized, addr=" + config.getTcpAddr());
        }
    }

    /**
     * Is TCP currently usable
     */
    public boolean isTcpAvailable() {
        // Reads the fields without the lock. A concurrent initTcp or shutdownTcp can change the
        // answer right after it returns. The dispatcher is read once, so a concurrent
        // shutdownTcp cannot null it between the check and the call.
        TcpRpcDispatcher dispatcher = rpcDispatcher;
        return !sessionDisabled && dispatcher != null && dispatcher.isRunning();
    }

    // ==================== RT request ====================

    /**
     * Send realtime request (fallback to HTTPS when TCP is unavailable)
     *
     * @param type         realtime data type (placement / smart_cache)
     * @param placementIds placement id(s)
     * @param formats      ad format string
     * @param sourceType   request source type
     * @param callback     result callback
     */
    public void sendRtRequest(String type, String placementIds, String formats,
                              int sourceType, Callback callback) {
        final String traceId = TraceIdGenerator.generate();
        final long startTimeMillis = System.currentTimeMillis();
        // Wall-clock times are reported as start and end. The duration comes from elapsedRealtime,
        // so clock changes do not skew it.
        final long startElapsedMillis = SystemClock.elapsedRealtime();


        RealTimeConfig mmedCfg = StrategyManager.getInstance(CoreConfig.getInstance().getContext()).getTcpConfig();
        // RT needs isFullyEnabled(), while the AppStrategy path below only needs isTcpEnabled().
        boolean useTcp = mmedCfg != null
                && mmedCfg.isFullyEnabled()
                && isTcpAvailable();

        Logger.log(TAG, "sendRtRequest: type=" + type
                + ", traceId=" + traceId
                + ", channel=" + (useTcp ? "TCP" : "HTTPS")
                + ", tcpAvail=" + isTcpAvailable()
                + ", sessionDisabled=" + sessionDisabled);

        if (!useTcp) {
            fallbackToHttps(type, placementIds, formats, traceId, sourceType, callback);
            return;
        }

        Context context = CoreConfig.getInstance().getContext();
        if (context == null) {
            // Any failure before the frame is queued disables TCP for the session. Later requests
            // then go straight to HTTPS until initTcp runs again.
            disableTcpForSession("context is null");
            fallbackToHttps(type, placementIds, formats, traceId, sourceType, callback);
            return;
        }

        try {
            // build the b segment via RealtimeRequest.buildBody()
            RealtimeRequest builder = new RealtimeRequest(
                    context, type, placementIds, formats, traceId, sourceType);
            JSONObject bSegment = builder.buildBody();

            if (bSegment == null) {
                Logger.log(TAG, "sendRtRequest: build b segment failed, fallback HTTPS");
                disableTcpForSession("build b segment failed");
                fallbackToHttps(type, placementIds, formats, traceId, sourceType, callback);
                return;
            }

            // q carries only the filter matching the type: placement_ids for "placement", formats
            // for "smart_cache". Empty values are left out.
            JSONObject q = new JSONObject();
            q.put("type", type);
            if ("placement".equals(type)) {
                if (!TextUtils.isEmpty(placementIds)) {
                    q.put("placement_ids", placementIds);
                }
            }
            if ("smart_cache".equals(type)) {
                if (!TextUtils.isEmpty(formats)) {
                    q.put("formats", formats);
                }
            }

            sendTcpFrame(RT_PATH, q, bSegment, BIZ_RT, traceId, new ResultCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    long endTimeMillis = System.currentTimeMillis();
                    long durationMs = SystemClock.elapsedRealtime() - startElapsedMillis;
                    // TCP success: result_code="2"
                    EventTracker.trackTiming(
                            BIZ_RT, null,
                            startTimeMillis, endTimeMillis, durationMs,
                            "2", "2", String.valueOf(sourceType));
                    if (callback != null) callback.onSuccess(data, type);
                }

                @Override
                public void onFailure(String error) {
                    onRtTcpError(error, type, placementIds, formats,
                            traceId, sourceType, callback);
                }
            });

        } catch (Exception e) {
            Logger.log(TAG, "sendRtRequest: build error: " + e.getMessage());
            disableTcpForSession("build error: " + e.getMessage());
            fallbackToHttps(type, placementIds, formats, traceId, sourceType, callback);
        }
    }

    /**
     * Runs on TCP send failure. It tracks the error with code "-1", then resends the same request
     * over HTTPS with the same traceId.
     */
    public final void onRtTcpError(String error, String type, String placementIds,
                              String formats, String traceId, int sourceType, Callback cb) {
        // TCP send failure: result_code="-1"
        disableTcpForSession(error);
        EventTracker.trackError(
                BIZ_RT, "-1", error,
                "", "", "", "", "2", "2", String.valueOf(sourceType));
        Logger.log(TAG, "sendRtRequest: TCP error, fallback HTTPS: " + error);
        fallbackToHttps(type, placementIds, formats, traceId, sourceType, cb);
    }

    public final void fallbackToHttps(String type, String placementIds, String formats,
                                 String traceId, int sourceType, Callback cb) {
        Logger.log(TAG, "sendRtViaHttps: type=" + type + ", traceId=" + traceId);
        Context context = CoreConfig.getInstance().getContext();
        // Without a context the request is not sent, and the callback gets the error.
        if (context == null) {
            if (cb != null) cb.onError("context is null");
            return;
        }

        RealtimeRequest request = new RealtimeRequest(
                context, type, placementIds, formats, traceId, sourceType);
        request.load(RETRY_NONE, new RequestListener() {
            @Override
            public void onResult(int code, Object data) {
                if (data instanceof org.json.JSONObject) {
                    handleRtResponse((org.json.JSONObject) data, type, sourceType, cb);
                } else {
                    if (cb != null) cb.onError("invalid response type");
                }
            }

            @Override
            public void onError(int code, String err_msg, ErrorInfo ex) {
                if (cb != null) cb.onError(err_msg);
            }

            @Override
            public void onStatusChanged(int status) { }

            @Override
            public void onProgress(int progress) { }
        });
    }

    public final void handleRtResponse(JSONObject resp, String type, int sourceType, Callback cb) {
        // A missing code counts as success (0). On success the "data" object is passed on if
        // present, otherwise the whole response.
        int code = resp.optInt("code", 0);
        if (code != 0) {
            // HTTPS errors are tracked with the caller's sourceType. Codes 3 and 4 also stop RT
            // polling.
            handleErrorCode(code, resp.optString("msg", ""), BIZ_RT, sourceType, true);
            if (cb != null) cb.onError("server code=" + code);
        } else {
            JSONObject data = resp.optJSONObject("data");
            if (cb != null) cb.onSuccess(data != null ? data : resp, type);
        }
    }

    // ==================== AppStrategy request ====================

    public static final int RETRY_ONCE = 1;
    public static final int RETRY_TWICE = 2;
    public static final int RETRY_THREE_TIMES = 3;
    public static final int RETRY_FOUR_TIMES = 4;

    /**
     * Send AppStrategy request (probe)
     *
     * Uses TCP when available, otherwise runs the HTTPS fallback.
     *
     * @param bSegment        prebuilt b segment (null = run the HTTPS fallback)
     * @param resultCallback  result callback
     * @param fallbackToHttps Runnable invoked when TCP is unavailable or fails
     */
    public void sendAppStrategyRequest(JSONObject bSegment,
                                       ResultCallback resultCallback,
                                       Runnable fallbackToHttps) {
        final String traceId = TraceIdGenerator.generate();

        RealTimeConfig mmedCfg = StrategyManager.getInstance(CoreConfig.getInstance().getContext()).getTcpConfig();
        boolean useTcp = mmedCfg != null
                && mmedCfg.isTcpEnabled()
                && isTcpAvailable();

        Logger.log(TAG, "sendAppStrategyRequest: traceId=" + traceId
                + ", channel=" + (useTcp ? "TCP" : "HTTPS")
                + ", tcpAvail=" + isTcpAvailable()
                + ", sessionDisabled=" + sessionDisabled);

        if (!useTcp) {
            if (fallbackToHttps != null) fallbackToHttps.run();
            return;
        }

        // Checked after the channel choice, so a null bSegment takes the HTTPS path even when TCP
        // is up.
        if (bSegment == null) {
            Logger.log(TAG, "sendAppStrategyRequest: b seg null, fallback HTTPS");
            if (fallbackToHttps != null) fallbackToHttps.run();
            return;
        }

        sendTcpFrame(APP_STRATEGY_PATH, new JSONObject(), bSegment,
                BIZ_APP_STRATEGY, traceId, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (resultCallback != null) resultCallback.onSuccess(data);
            }

            @Override
            public void onFailure(String error) {
                // No error event is tracked here, unlike the RT path. The failure only disables
                // TCP and runs the fallback.
                disableTcpForSession(error);
                Logger.log(TAG, "sendAppStrategyRequest: TCP error, fallback HTTPS: " + error);
                if (fallbackToHttps != null) fallbackToHttps.run();
            }
        });
    }

    // ==================== TCP frame sending (shared) ====================

    /**
     * Send the TCP frame {h, q, b, mac}.
     *
     * This is the generic frame-send entry point shared by sendRtRequest and sendAppStrategyRequest.
     * `b` is pre-built; `q` may be empty (app_strategy has none).
     */
    public final void sendTcpFrame(String path, JSONObject q, JSONObject b,
                              String biz, String traceId,
                              ResultCallback callback) {
        try {
            // build h
            JSONObject h = new JSONObject();
            h.put("path", path);
            h.put("traceid", traceId);
            h.put("api_ver", API_VERSION);
            // TCP channel: domain = tcpClient.getHost()
            if (tcpClient != null) {
                h.put("domain", tcpClient.getHost());
            }
            String appId = CoreConfig.getInstance().getAppId();
            if (!TextUtils.isEmpty(appId)) {
                h.put("app_id", appId);
            }

            // build q
            JSONObject qEffective = (q != null) ? q : new JSONObject();
            // build b
            JSONObject bEffective = (b != null) ? b : new JSONObject();

            // Canonical JSON serialization
            String canonicalH = CanonicalJson.toCanonicalJson(h);
            String canonicalQ = CanonicalJson.toCanonicalJson(qEffective);
            String canonicalB = CanonicalJson.toCanonicalJson(bEffective);

            // compute mac
            String macHex = null;
            if (hmacSigner != null) {
                // The mac covers the same h, q and b objects that are serialised into rawData
                // below.
                macHex = hmacSigner.signRequest(h, qEffective, bEffective);
            }

            // assemble frame
            StringBuilder sb = new StringBuilder(
                    canonicalH.length() + canonicalQ.length() + canonicalB.length() + 80);
            sb.append("{\"h\":");
            sb.append(canonicalH);
            sb.append(",\"q\":");
            sb.append(canonicalQ);
            sb.append(",\"b\":");
            sb.append(canonicalB);
            if (macHex != null) {
                sb.append(",\"mac\":\"").append(macHex).append("\"");
            }
            sb.append("}");

            // rawData is the exact UTF-8 form sent on the wire. It is assembled by hand so the
            // part order is always h, q, b, then mac if present.
            byte[] rawData = sb.toString().getBytes(Charset.forName("UTF-8"));

            // build the frame JSONObject
            JSONObject frame = new JSONObject();
            // Holds the same parts as rawData, but a JSONObject does not fix key order when
            // serialised.
            frame.put("h", h);
            frame.put("q", qEffective);
            frame.put("b", bEffective);
            if (macHex != null) {
                frame.put("mac", macHex);
            }

            RpcRequest tcpRequest = new RpcRequest(traceId, frame, rawData, new ResultCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    handleTcpResponse(data, biz, callback);
                }

                @Override
                public void onFailure(String error) {
                    if (callback != null) callback.onFailure(error);
                }
            });

            // A false return means the request was not queued, and the callback fails at once with
            // "queue full". A null dispatcher throws here and is reported as a build error by the
            // catch below.
            boolean enqueued = rpcDispatcher.submit(tcpRequest);
            if (!enqueued) {
                Logger.log(TAG, "sendTcpFrame: queue full, biz=" + biz);
                if (callback != null) callback.onFailure("queue full");
            }

        } catch (Throwable e) {
            Logger.log(TAG, "sendTcpFrame: build error: " + e.getMessage());
            if (callback != null) callback.onFailure("build error: " + e.getMessage());
        }
    }

    /**
     * Handle the TCP response frame {h, mac, code, msg, data}.
     */
    public final void handleTcpResponse(JSONObject frame, String biz, ResultCallback callback) {
        boolean answered = false;
        try {
            // Distinguish protocol-error frames from normal responses {code, msg, data}
            boolean hasData = frame.has("data");
            boolean hasMac = frame.has("mac");
            int errTopCode = frame.optInt("code", -1);
            // Neither data nor mac, and a code other than 0 (a missing code reads as -1), marks a
            // protocol error frame. It is rejected before HMAC verification because there is no
            // mac to check.
            if (!hasData && !hasMac && errTopCode != 0) {
                // Protocol-error frame path
                String errTopMsg = frame.optString("msg", "protocol error frame");
                Logger.log(TAG, "handleTcpResponse: protocol error frame, code=" + errTopCode
                        + ", msg=" + errTopMsg + ", biz=" + biz);
                if (callback != null) callback.onFailure("protocol error frame: " + errTopMsg);
                return;
            }

            // HMAC verification (HMAC enabled)
            if (hmacSigner != null) {
                String mac = frame.optString("mac", "");
                JSONObject h = frame.optJSONObject("h");
                JSONObject data = frame.optJSONObject("data");

                // missing h / data are verified as empty objects
                if (h == null) h = new JSONObject();
                if (data == null) data = new JSONObject();

                // The top-level code is part of what is verified, so verification happens before
                // the code is acted on.
                boolean verified = hmacSigner.verifySignature(h, errTopCode, data, mac);
                if (!verified) {
                    Logger.log(TAG, "handleTcpResponse: HMAC verify failed, biz=" + biz);
                    if (callback != null) callback.onFailure("HMAC verify failed");
                    return;
                }
            }

            // check error code
            if (errTopCode != 0) {
                String errMsg = frame.optString("msg", "");
                // Not tracked here: a failed RT request is tracked as -1 on its way to HTTPS.
                handleErrorCode(errTopCode, errMsg, biz, 0, false);
                if (callback != null) callback.onFailure("server code=" + errTopCode);
                return;
            }

            // success
            JSONObject data = frame.optJSONObject("data");
            // When data is absent the whole frame is passed on. A callback whose onSuccess throws
            // is not failed as well.
            answered = true;
            if (callback != null) callback.onSuccess(data != null ? data : frame);

        } catch (Throwable e) {
            if (!answered && callback != null) callback.onFailure("response parse error: " + e.getMessage());
        }
    }

    // ==================== Error-code handling ====================

    /**
     * Error-code dispatcher: logs and reports the error via EventTracker.
     */
    public final void handleErrorCode(int code, String msg, String biz, int sourceType, boolean reportError) {
        // Every error is logged, and tracked when reportError is set. Only RT errors with code 3
        // or 4 go further.
        Logger.log(TAG, "handleErrorCode: code=" + code + ", msg=" + msg + ", biz=" + biz);

        // report the error
        if (reportError) {
            EventTracker.trackError(
                    biz, String.valueOf(code), msg,
                    "", "", "", "", "2", "2", String.valueOf(sourceType));
        }

        // code 3 / 4 close the RT link
        if (BIZ_RT.equals(biz)
                && (code == 3 || code == 4)) {
            RealTimeStrategyManager.getInstance().stopPolling();
            Logger.log(TAG, "handleErrorCode: RT link closed until next init (code=" + code + ")");
        }
    }

    public final void disableTcpForSession(String reason) {
        // Only the first reason is logged. Later failures while already disabled leave no log
        // line.
        if (!sessionDisabled) {
            sessionDisabled = true;
            Logger.log(TAG, "disableTcpForSession: " + reason);
        }
    }

    // ==================== Callback ====================

    public interface Callback {
        void onError(String error);
        void onSuccess(JSONObject data, String type);
    }
}
