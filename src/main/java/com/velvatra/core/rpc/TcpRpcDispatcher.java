/*
 * Queues RPC requests in a bounded queue and serves them one at a time on a single IO thread over
 * a shared TcpConnection. Callers call start, then submit. The IO loop polls the queue, drops
 * requests that waited past the configured timeout, and for each other request writes one data
 * frame and reads back the reply. Connection errors close the connection and retry once, while
 * read timeouts fail at once. stop clears the running flag, interrupts the thread and fails what
 * is still queued. Most callbacks run on the IO thread, but rejections in submit and stop run on
 * the caller's thread.
 */
package com.velvatra.core.rpc;

import com.velvatra.core.log.Logger;
import com.velvatra.core.protocol.PacketCodec;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.thread.NamedThreadFactory;
import com.velvatra.core.tcp.TcpConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * TCP RPC请求分发器
 * <p>
 * 核心功能：
 * 1. 队列容量控制（防止OOM）
 * 2. 动态超时控制（从配置读取）
 * 3. 生命周期管理（start/stop）
 * 4. 请求超时检测（队列中排队超时丢弃）
 * <p>
 * 线程模型：
 * - IO线程（單线程）：所有TCP读写操作
 * - 回调直接在IO线程中执行
 */
public class TcpRpcDispatcher {

    public static final String TAG = "TcpRpcDispatcher";

    /** 默认最大队列容量 */
    public static final int MAX_QUEUE_SIZE = 10;

    /** 默认请求超时时间（毫秒） */
    public static final long DEFAULT_TIMEOUT_MS = 5000L;

    /** 入队超时时间（毫秒） */
    public static final long OFFER_TIMEOUT_MS = 3000L;

    /**
     * Holds at most MAX_QUEUE_SIZE requests; when it is full, submit blocks for up to
     * OFFER_TIMEOUT_MS.
     */
    public final LinkedBlockingQueue<RpcRequest> requestQueue;

    /**
     * A new executor is created on each start and set to null by stop.
     */
    public ExecutorService executor;

    /**
     * Shared stop flag: start and stop set it, submit checks it, and the IO loop checks it on
     * every pass.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public final TcpConnection connection;

    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    public TcpRpcDispatcher(TcpConnection connection) {
        this.connection = connection;
        this.requestQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    }

    /**
     * 确保TCP连接可用
     */
    public final void ensureConnected() throws IOException {
        // Called at the start of each processRequest attempt, so a connection closed for idleness
        // or errors is reopened here.
        if (!connection.isConnected()) {
            connection.connect();
        }
    }

    /**
     * 获取当前超时时间（毫秒）
     * 优先从StrategyManager获取TCP工作参数
     */
    public static long getTimeoutMs() {
        // Read again for each dequeued request, so a config change applies to the next expiry
        // check. Any exception, a null config or a non-positive value falls back to
        // DEFAULT_TIMEOUT_MS; for example, 0 gives 5000.
        try {
            android.content.Context ctx = com.velvatra.core.sdk.CoreConfig.getInstance().getContext();
            com.velvatra.core.strategy.RealTimeConfig tcpCfg =
                    com.velvatra.core.strategy.StrategyManager.getInstance(ctx).getTcpConfig();
            if (tcpCfg != null && tcpCfg.getTimeoutMs() > 0L) {
                return tcpCfg.getTimeoutMs();
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_TIMEOUT_MS;
    }

    /**
     * 是否正在运行
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * 启动分发器
     */
    public void start() {
        // getAndSet makes start idempotent: a second call while running sees true and returns
        // without creating another executor.
        if (running.getAndSet(true)) {
            return;
        }

        executor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("tcp-io", Thread.NORM_PRIORITY));

        // The single-thread executor runs only this loop, so every connection read and write
        // happens on that one thread.
        executor.submit(new Runnable() {
            @Override public void run() { TcpRpcDispatcher.this.processLoop(); }
        });
        Logger.log(TAG, "start: IO thread started");
    }

    /**
     * 停止分发器
     */
    public void stop() {
        // Clearing the flag first makes submit refuse new work and ends the loop at its next
        // check.
        running.set(false);
        if (executor != null) {
            // shutdownNow interrupts the IO thread, which wakes a blocked poll so the loop exits
            // through InterruptedException.
            executor.shutdownNow();
            executor = null;
        }
        // Queued requests the IO thread has not taken receive a failure here instead of being left
        // unanswered.
        failPendingRequests("dispatcher stopped");
        Logger.log(TAG, "stop: IO thread stopped");
    }

    /**
     * 提交请求到队列
     *
     * @return true=成功入队, false=队列满或已停止
     */
    public boolean submit(RpcRequest request) {
        // Without a running IO thread nothing would take the request off the queue.
        if (!running.get()) {
            return false;
        }
        try {
            Logger.log(TAG, "submit: traceId=" + request.getTraceId()
                            + ", queueSize=" + requestQueue.size()
            );
            // 带超时的入队：队列满时等待 OFFER_TIMEOUT_MS
            boolean offered = requestQueue.offer(request, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // False means the queue stayed full for the whole 3000 ms wait; the callback is told
            // before returning, on the caller's thread.
            if (!offered) {
                if(request.getCallback() != null){
                    Logger.log(TAG, "submit: rejected, queue full");
                    request.getCallback().onFailure("Queue full, request rejected");
                }
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            if (request.getCallback() != null) {
                request.getCallback().onFailure("Interrupted while queuing");
            }
            return false;
        }
    }

    // ======================== IO线程处理 ========================

    public final void processLoop() {
        // Each pass does housekeeping and then waits at most one second for a request, so the idle
        // and heartbeat checks run about once a second even when the queue is empty.
        while (running.get()) {
            try {
                // Closing is enough here, because the next request reopens the connection through
                // ensureConnected.
                if (connection.isIdleTimedOut()) {
                    connection.close();
                    Logger.log(TAG, "processLoop: idle timeout, connection closed");
                }

                if (connection.needsHeartbeat()) {
                    // A failed heartbeat is only logged and does not end the loop.
                    try {
                        connection.sendHeartbeat();
                    } catch (IOException e) {
                        Logger.log(TAG, "processLoop: heartbeat failed: " + e.getMessage());
                    }
                }

                RpcRequest request = requestQueue.poll(1, TimeUnit.SECONDS);
                if (request != null) {
                    // Expiry counts from construction: a request created at 0 and dequeued at 5200
                    // with a 5000 timeout fails without any network call.
                    if (!request.isExpired(getTimeoutMs())) {
                        processRequest(request, true);
                    } else {
                        if (request.getCallback() != null) {
                            request.getCallback().onFailure("Request expired in queue");
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status and leaves the loop; this is the path by which
                // shutdownNow ends the thread.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                // 其他异常不中断IO循环
            }
        }
    }

    /**
     * 处理单个请求
     *
     * 分层重试策略：
     *   - 连接级故障（IOException）→ 可重试1次
     *   - 业务超时（SocketTimeoutException）→ 不重试，直接fallback
     *
     * @param canRetry 是否允许重试
     */
    public final void processRequest(RpcRequest request, boolean canRetry) {
        Logger.log(TAG, "processRequest: traceId=" + request.getTraceId()
                + ", canRetry=" + canRetry);
        // Becomes true only once onSuccess is about to run; the final handler checks it before
        // reporting a failure.
        boolean answered = false;
        try {
            ensureConnected();

            byte[] bodyData;
            // Pre-encoded bytes take precedence; the JSON body is serialized as UTF-8 only when
            // bodyBytes is null.
            if (request.getBodyBytes() != null) {
                bodyData = request.getBodyBytes();
            } else {
                String bodyStr = request.getBody().toString();
                bodyData = bodyStr.getBytes(CHARSET_UTF8);
            }

            Frame reqFrame = new Frame(Frame.TYPE_DATA, bodyData);
            // One frame goes out, then a blocking read waits for the reply on the same thread, so
            // only one request is in flight at a time.
            connection.writeFrame(reqFrame);

            Frame respFrame = connection.readFrame();

            // One interleaved heartbeat frame is skipped by reading once more; the second frame is
            // used whatever its type.
            if (respFrame.isHeartbeat()) {
                respFrame = connection.readFrame();
            }

            // A null or zero-length body is reported as a failure, not as success with empty JSON.
            if (respFrame.getBody() != null && respFrame.getBody().length > 0) {
                String respStr = new String(respFrame.getBody(), CHARSET_UTF8);
                JSONObject resultJson = PacketCodec.parse(respStr);

                // 校验 h.traceid 与请求 traceId 一致
                JSONObject hRespCheck = resultJson.optJSONObject("h");
                // A missing "h" object or "traceid" key yields an empty string, which counts as a
                // mismatch.
                String respTraceId = hRespCheck != null ? hRespCheck.optString("traceid", "") : "";
                if (!request.getTraceId().equals(respTraceId)) {
                    Logger.log(TAG, "processRequest: traceid mismatch, expected="
                            + request.getTraceId() + ", got=" + respTraceId);
                    // 不一致也继续处理，仅记录日志
                }

                if (request.getCallback() != null) {
                    answered = true;
                    request.getCallback().onSuccess(resultJson);
                }
            } else {
                if (request.getCallback() != null) {
                    request.getCallback().onFailure("Empty response body");
                }
            }

        } catch (SocketTimeoutException e) {
            // ========== 业务超时：不重试，直接fallback HTTPS ==========
            Logger.log(TAG, "processRequest: TCP timeout, NO retry, fallback HTTPS: " + e.getMessage());
            // This handler sits before the IOException one because SocketTimeoutException is a
            // subclass, so timeouts never reach the retry. Closing discards a late reply that
            // would otherwise be read as the next request's response.
            connection.close();

            if (request.getCallback() != null) {
                request.getCallback().onFailure("TCP timeout (no retry): " + e.getMessage());
            }

        } catch (IOException e) {
            // ========== 连接级故障：可重试1次 ==========
            Logger.log(TAG, "processRequest: IO error: " + e.getMessage());
            // Closing makes ensureConnected open a new connection for the retry.
            connection.close();

            // processLoop passes true and the recursive call passes false, so a request gets at
            // most two attempts.
            if (canRetry) {
                Logger.log(TAG, "processRequest: retrying once...");
                processRequest(request, false);
            } else {
                if (request.getCallback() != null) {
                    request.getCallback().onFailure("TCP IO error after retry: " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            // This also catches parse failures. A callback whose onSuccess throws is not failed
            // as well.
            if (!answered && request.getCallback() != null) {
                // getMessage may be null, which produces the text "Unexpected error: null".
                request.getCallback().onFailure("Unexpected error: " + t.getMessage());
            }
        }
    }

    /**
     * Drains the queue with a non-blocking poll until it is empty and fails each request with the
     * given reason; the callbacks run on the calling thread.
     */
    public final void failPendingRequests(String reason) {
        RpcRequest request;
        while ((request = requestQueue.poll()) != null) {
            if (request.getCallback() != null) {
                request.getCallback().onFailure(reason);
            }
        }
    }
}
