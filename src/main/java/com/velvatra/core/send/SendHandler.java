package com.velvatra.core.send;

import android.content.Context;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;

/**
 * 基础消息处理类
 *
 * @param <T> 参数
 */
public abstract class SendHandler<T> {

    public AppStrategy cacheStore;

    /**
     * The context is read once, when the handler is constructed, so a pooled handler keeps that
     * value even if the CoreConfig context changes later.
     */
    public Context context = CoreConfig.getInstance().getContext();

    /**
     * 处理消息
     *
     * @param data 参数
     */
    public abstract void handle(T data);

    /**
     * 持久化消息
     *
     * @param data 参数
     */
    public abstract void save(T data);

    /**
     * 发送方式
     */
    public abstract void send();

    /**
     * 是否需要立即发送
     *
     * @param data 请求数据
     * @return true 立即发送
     */
    public abstract boolean needSendImmediately(T data);

    /**
     * 是否过滤数据
     *
     * @param data 请求数据
     * @return true 不发送
     */
    public abstract boolean isFilterNoSend(T data);

    /**
     * sdk 不发送数据
     *
     * @return true 不发送
     */
    public abstract boolean isSdkDisabled();

    /**
     * Clears per-use state so a handler taken from a pool does not carry flags from its previous
     * use.
     */
    public abstract void reset();

}
