package com.velvatra.core.tcp;

import android.text.TextUtils;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.protocol.FrameCodec;
import com.velvatra.core.strategy.RealTimeConfig;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP 长连接封装，管理 Socket 连接的建立、读写、断开重连。
 * 核心功能：TCP Keepalive、读超时控制（防止无限阻塞）、空闲超时检测、内部同步锁保证读写线程安全。
 *
 * 线程模型：
 * - writeLock：保护 output 流（writeFrame/sendHeartbeat 使用）
 * - readLock：保护 input 流（readFrame 使用）
 */
public class TcpConnection {
    public static final String TAG = "TcpConnection";
    /** TCP 连接超时：5 秒 */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    /** 默认读超时：5 秒（优先使用 RealTimeConfig 中的 timeoutMs） */
    public static final long DEFAULT_READ_TIMEOUT_MS = 5000;
    /** 心跳发送间隔：30 秒无数据时发送心跳 */
    public static final long HEARTBEAT_IDLE_MS = 30 * 1000;
    /** Keepalive 间隔：30 秒 */
    public static final long KEEPALIVE_MS = 30 * 1000;
    /** 空闲超时：5 分钟无数据则断开重连 */
    public static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    public final String host;
    public final int port;
    public Socket socket;
    public OutputStream output;
    public InputStream input;
    public volatile boolean connected;
    public volatile long lastActivityTime; // 最后一次读/写活动的时间戳

    /** 写锁：保护 output 流（writeFrame/sendHeartbeat 使用） */
    public final Object writeLock = new Object();
    /** 读锁：保护 input 流（readFrame 使用） */
    public final Object readLock = new Object();

    /**
     * 构造：从 "host:port" 格式字符串解析主机和端口，缺省为空主机和 443 端口
     *
     * @param hostPort "host:port" 格式的字符串
     */
    public TcpConnection(String hostPort) {
        // Examples: "example.com:8080" gives host "example.com" and port 8080. "example.com" alone
        // gives an empty host and port 443. A non-numeric port throws NumberFormatException.
        if(!TextUtils.isEmpty(hostPort)){
            String[] arr = hostPort.split(":");
            if(arr.length > 1){
                this.host = arr[0];
                this.port = Integer.parseInt(arr[1]);
            }else{
                host = "";
                port = 443;
            }
        }else{
            host = "";
            port = 443;
        }
    }

    /**
     * 主动关闭连接，释放所有流和 Socket 资源。
     * 关闭后 connected=false，output/input/socket=null。
     */
    public synchronized void close() {
        // Cleared first so readFrame and writeFrame see the closed state. Closing the socket also
        // closes its streams.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
        }
        socket = null;
        output = null;
        input = null;
        Logger.debug(TAG, "close: connection closed");
    }

    /**
     * 建立 TCP 连接，配置 Keepalive 和读超时。
     * 步骤：
     * 1. 创建 Socket，启用 TCP Keepalive
     * 2. 设置无延迟发送（setTcpNoDelay）
     * 3. 设置读超时（从 RealTimeConfig 读取，默认 5s）
     * 4. 连接到服务端（5s 超时）
     * 5. 获取输出/输入流
     * 6. 更新 lastActivityTime
     *
     * 连接失败时关闭连接并抛出 IOException。
     * 同步方法（synchronized），防止与 close() 并发。
     */
    public synchronized void connect() throws IOException {
        // Already connected: nothing is reset, including the read timeout.
        if (connected) return;
        try {
            socket = new Socket();
            socket.setKeepAlive(true);// 启用 TCP Keepalive
            socket.setTcpNoDelay(true);// 无延迟发送（心跳、数据）
            int readTimeout = (int) getReadTimeoutMs();
            // Set before connecting so even the first read is bounded. A read that exceeds it
            // throws SocketTimeoutException, an IOException.
            socket.setSoTimeout(readTimeout);// 设置读超时
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);// 连接到服务端
            output = socket.getOutputStream();// 获取输出/输入流
            input = socket.getInputStream();
            // Marked connected only after both streams exist. The activity time is restarted so
            // heartbeat and idle checks count from now.
            connected = true;
            lastActivityTime = System.currentTimeMillis();
            Logger.debug(TAG, "connect: connected to " + host + ":" + port
                    + " (connectTimeout=" + CONNECT_TIMEOUT_MS + "ms, soTimeout=" + readTimeout + "ms)");
        } catch (IOException e) {
            // Discards the half-built socket before rethrowing, leaving fields null and connected
            // false.
            close();
            throw e;
        }
    }

    /**
     * 获取连接的主机地址
     *
     * @return host 字符串
     */
    public String getHost() {
        return host;
    }

    /**
     * 获取最后一次读/写活动的时间戳（毫秒）。
     *
     * @return 最后活动时间戳（System.currentTimeMillis()）
     */
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    /**
     * 判断连接是否存活。需同时满足：connected=true、socket 非空、isConnected()、!isClosed()。
     *
     * @return true 表示连接正常
     */
    public boolean isConnected() {
        return connected && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 判断连接是否空闲超时（最后活动距今 >= IDLE_TIMEOUT_MS=5min）。
     *
     * @return true 表示空闲超时，需要重连
     */
    public boolean isIdleTimedOut() {
        // Reads and writes both refresh lastActivityTime, so heartbeats sent every 30s keep
        // postponing this 5-minute timeout.
        return connected && (System.currentTimeMillis() - lastActivityTime) >= IDLE_TIMEOUT_MS;
    }

    /**
     * 判断是否需要发送心跳包（无数据 >= HEARTBEAT_IDLE_MS=30s）。
     *
     * @return true 表示需要发送心跳
     */
    public boolean needsHeartbeat() {
        return connected && (System.currentTimeMillis() - lastActivityTime) >= HEARTBEAT_IDLE_MS;
    }

    /**
     * 阻塞读取一帧数据（通过 FrameCodec 读取）。
     * 加 readLock 防止并发读。
     * 读完后更新 lastActivityTime，并打印日志。
     *
     * @return 读到的 Frame
     * @throws IOException 读超时/连接异常
     */
    public Frame readFrame() throws IOException {
        synchronized (readLock) {
            // A local copy, so a concurrent close() that nulls the field cannot change the stream
            // mid-read. Closing the socket makes the blocked read throw instead.
            InputStream in = input;
            if (!connected || in == null) {
                throw new IOException("Not connected");
            }
            Frame frame = FrameCodec.read(in);
            // Refreshed only after a whole frame was read, so timeouts and partial frames do not
            // count as activity.
            lastActivityTime = System.currentTimeMillis();
            byte wireType = frame.getWireType();
            int wireBodyLen = frame.getWireBodyLength();
            int decompressedLen = frame.getBody() != null ? frame.getBody().length : 0;
            boolean isGzip = wireType == Frame.TYPE_GZIP;
            Logger.debug(TAG, "readFrame: logicalType=" + frame.getLogicalType()
                    + ", wireType=" + wireType + (isGzip ? " (gzip)" : "")
                    + ", wireBodyLen=" + wireBodyLen
                    + ", decompressedLen=" + decompressedLen
                    + (isGzip ? (" (ratio=" + (decompressedLen > 0 ? (wireBodyLen * 100 / decompressedLen) : 0) + "%)") : ""));
            return frame;
        }
    }

    /**
     * 重连实现：先 close() 再 connect()，只负责单次重连尝试。
     *
     * @throws IOException 连接失败时抛出
     */
    public synchronized void reconnect() throws IOException {
        // Same monitor as close() and connect(), so none of the three interleave. readFrame and
        // writeFrame use their own locks.
        close();
        connect();
    }

    /**
     * 获取读超时毫秒数。
     * 优先从 StrategyManager 的 RealTimeConfig 中读取 timeoutMs。
     * 若配置不存在或读取失败，返回默认值 DEFAULT_READ_TIMEOUT_MS=5s。
     * 用于 SO_TIMEOUT 设置，限制单次读阻塞的最大时长。
     *
     * @return 读超时毫秒数
     */
    public final long getReadTimeoutMs() {
        try {
            RealTimeConfig rtc = StrategyManager.getInstance(CoreConfig.getInstance().getContext()).getTcpConfig();
            // Non-positive or missing values, and any exception, fall back to 5000 ms.
            if (rtc != null && rtc.getTimeoutMs() > 0) {
                return rtc.getTimeoutMs();
            }
        } catch (Throwable ignore) {
        }
        return DEFAULT_READ_TIMEOUT_MS;
    }

    /**
     * 发送心跳包，作为连接保活机制。
     *
     * @throws IOException 发送失败（连接断开）时抛出
     */
    public void sendHeartbeat() throws IOException {
        writeFrame(Frame.heartbeat());
        Logger.debug(TAG, "sendHeartbeat: sent");
    }

    /**
     * 阻塞写入一帧数据到输出流。
     * 加 writeLock 保证并发写串行化。
     * 写入后更新 lastActivityTime，并打印日志标注 wireType 和 gzip 压缩率。
     *
     * @param frame 待发送的 Frame
     * @throws IOException 连接断开/发送失败时抛出
     */
    public void writeFrame(Frame frame) throws IOException {
        synchronized (writeLock) {
            // The close checks and the write run under writeLock, so frames from concurrent
            // senders never interleave on the stream.
            // Read once, so a concurrent close gives an IOException from the closed stream and
            // not a NullPointerException.
            OutputStream out = output;
            if (!connected || out == null) {
                throw new IOException("Not connected");
            }
            // 计算原始 body 长度，用于日志中计算 gzip 压缩率
            int origBodyLen = frame.getBody() != null ? frame.getBody().length : 0;
            FrameCodec.write(out, frame);
            lastActivityTime = System.currentTimeMillis();
            byte wireType = frame.getWireType();
            int wireBodyLen = frame.getWireBodyLength();
            boolean isGzip = wireType == Frame.TYPE_GZIP;
            Logger.debug(TAG, "writeFrame: logicalType=" + frame.getLogicalType()
                    + ", wireType=" + wireType + (isGzip ? " (gzip)" : "")
                    + ", origBodyLen=" + origBodyLen
                    + ", wireBodyLen=" + wireBodyLen
                    + (isGzip ? (" (ratio=" + (origBodyLen > 0 ? (wireBodyLen * 100 / origBodyLen) : 0) + "%)") : ""));
        }
    }
}
