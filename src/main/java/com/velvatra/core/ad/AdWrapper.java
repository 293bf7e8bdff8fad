package com.velvatra.core.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.impl.BaseAdapter;
import com.velvatra.core.impl.BannerAdapter;
import com.velvatra.core.impl.NativeAdapter;
import com.velvatra.core.log.AdLogger;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;
import java.util.Map;

/**
 * Wrapper for an ad unit, delegating to the implementation for its format
 * (banner formats use MCAdView)
 */
public class AdWrapper {
    public String adId;
    public String formatLabel;
    public MCAdFormat format;
    /**
     * Chosen once in the constructor from the format and never replaced. Every public method
     * delegates to it.
     */
    public final BaseAdapter adapter;

    /**
     * constructor 构造函数
     * Picks the implementation for the ad format.
     */
    public AdWrapper(Context context, String adId, MCAdFormat format, MCAdView mcAdView) {
        this.adId = adId;
        this.format = format;
        // Lower-cased label passed to every AdLogger call. A null format fails here before any
        // adapter exists.
        this.formatLabel = format.getLabel().toLowerCase();
        // The isAdViewAd() test runs first, so it decides the adapter for any format that passes
        // it. NATIVE is checked only for the rest, and every other format gets a plain
        // BaseAdapter.
        if (format.isAdViewAd()) {
            this.adapter = new BannerAdapter(context, adId, format, mcAdView);
        } else if (format == MCAdFormat.NATIVE) {
            this.adapter = new NativeAdapter(context, adId, format);
        } else {
            this.adapter = new BaseAdapter(context, adId, format);
        }
    }

    /**
     * Passes a null MCAdView, so a banner format built through this constructor gets a
     * BannerAdapter without a view.
     */
    public AdWrapper(Context context, String adId, MCAdFormat format) {
        this(context, adId, format, null);
    }

    /**
     * Set the banner size
     * 设置Banner宽高
     *
     * @param size the {@link MCBannerSize} to use
     */
    public void setSize(MCBannerSize size) {
        // Does nothing unless the adapter is a BannerAdapter. The same instanceof guard makes
        // pause, resume and the native binding calls silently ignored for other formats.
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).setBannerSize(size);
        }
    }

    /**
     * Set the priority
     * 设置优先级
     *
     * @param priority priority value
     */
    public void setPriority(int priority) {
        adapter.setPriority(priority);
    }

    /**
     * Get the load config
     *
     * @return @see {@link MCLoadConfig}
     */
    public MCLoadConfig getLoadConfig() {
        return adapter.getLoadConfig();
    }

    /**
     * Set the ad listener
     *
     * @param adListener mcAdListener
     */
    public void setAdListener(final MCAdListener adListener) {
        adapter.setAdListener(adListener);
    }

    /**
     * Load the ad
     * 加载广告
     */
    public void load() {
        // Same as loadDelayed(0), so an immediate load is logged the same way as a delayed one.
        loadDelayed(0);
    }

    /**
     * Load the ad
     *
     * @param delay_time the delay before loading
     */
    public void loadDelayed(int delay_time) {
        // Logged before delegating, so the call is recorded even if the adapter's load throws.
        AdLogger.log(adId, formatLabel, LogKeys.Action.LOAD, LogKeys.Action.CALLED, "", false);
        adapter.load(delay_time);
    }

    /**
     * Check the ad result
     * 判断广告是否可展示
     *
     * @return boolean
     */
    public boolean isReady() {
        boolean isReady = adapter.isReady();
        // The result is logged on every call, not only when it changes.
        AdLogger.log(adId, formatLabel, LogKeys.Action.IS_READY, String.valueOf(isReady), "", false);
        return isReady;
    }

    /**
     * Set the extended ad listener
     *
     * @param listener the listener
     */
    public void setAdExListener(MCAdExListener listener) {
        adapter.setAdExListener(listener);
    }

    /**
     * 设置素材回调监听-用于原生广告使用
     *
     * @param listener the listener
     */
    public void setNativeAdListener(MCNativeAdListener listener) {
        if (adapter instanceof NativeAdapter) {
            ((NativeAdapter) adapter).setNativeAdListener(listener);
        }
    }

    /**
     * pause the banner ad
     */
    public void pause() {
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).pause();
        }
    }

    /**
     * resume the banner ad
     */
    public void resume() {
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).resume();
        }
    }

    /**
     * set mediation extra params
     * @param params extra params
     */
    public void setExtraParams(Map<String, Object> params) {
        adapter.setExtraParams(params);
    }

    /**
     * Show the ad
     */
    public void show() {
        AdLogger.log(adId, formatLabel, LogKeys.Action.SHOW, LogKeys.Action.CALLED, "", false);
        adapter.show();
    }

    /**
     * @param context the activity
     * @param root: Parent container of the ad
     *            绑定到的父容器
     * @param extraParams: custom extra params
     *                   自定义参数
     */
    public void showWithContainer(Activity context,ViewGroup root, Map<String, Object> extraParams) {
        // A null extraParams is logged as an empty string.
        AdLogger.log(adId, formatLabel, LogKeys.Action.SHOW_IN_VIEW, LogKeys.Action.CALLED, extraParams == null ? "" : extraParams.toString(), false);
        adapter.showWithContainer(context,root,extraParams);
    }


    /**
     * @param bean: the native ad to bind
     */
    public void bindNativeAd(MCNativeAd bean) {
        // Logged as SHOW even when the adapter is not a NativeAdapter and nothing gets bound.
        AdLogger.log(adId, formatLabel, LogKeys.Action.SHOW, LogKeys.Action.CALLED, "" + bean, false);
        if (adapter instanceof NativeAdapter) {
            ((NativeAdapter) adapter).bindNativeAd(bean);
        }
    }

    /**
     * Bind the adContainer to interactions
     * 将广告内容绑定
     * @param nativeAdView: Parent container of the ads
     *                           广告内容的父容器
     * @param adInfo:            AdInfo
     *                           广告相关信息
     */
    public void bindNativeView(MCNativeAdView nativeAdView, MCAdInfo adInfo) {

        AdLogger.log(adId, formatLabel, LogKeys.Action.SHOW_IN_VIEW, LogKeys.Action.CALLED, "", false);
        if (adapter instanceof NativeAdapter) {
            ((NativeAdapter) adapter).bindNativeView(nativeAdView, adInfo,true);
        }
    }

    /**
     * Bind the adContainer to interactions
     * 将广告内容绑定
     * @param viewList
     * @param root: parent view
     */
    public void registerNativeViews(List<View> viewList, ViewGroup root, MCAdInfo adInfo) {
        AdLogger.log(adId, formatLabel, LogKeys.Action.REGISTER_VIEWS, LogKeys.Action.CALLED, "", false);
        if (adapter instanceof NativeAdapter) {
            ((NativeAdapter) adapter).registerNativeViews(viewList, root,adInfo);
        }
    }

    /**
     * Get ad's status
     * 获取当前广告状态
     *
     * @return {@link MCAdStatusInfo}
     */
    public MCAdStatusInfo getStatus() {
        MCAdStatusInfo statusInfo = adapter.getStatus();
        // statusInfo is only dereferenced when debug logging is on. Otherwise the status is logged
        // as an empty string and returned as is.
        AdLogger.log(adId, formatLabel, LogKeys.Action.GET_STATUS, VELVATRA.isLogDebug() ? statusInfo.toString() : "", "", false);
        return statusInfo;
    }

    /**
     * set the advertising revenue callback
     * 设置广告收益回调
     *
     * @param adRevenueListener
     */
    public void setRevenueListener(MCAdRevenueListener adRevenueListener) {
        adapter.setRevenueListener(adRevenueListener);
    }

    /**
     * set the sdk advertising source callback
     * 设置sdk广告源事件回调
     * @param listener
     */
    public void setNetworkListener(NetworkAdSourceEventListener listener) {
        adapter.setNetworkListener(listener);
    }

    /**
     * set custom params
     * 设置自定义参数
     *
     * @param model the params you set
     */
    public void setCustomParams(Map<String, String> model) {
        adapter.setCustomParams(model);
    }
    /**
     * set the cache key
     *
     * @param cacheKey
     */
    public void setCacheKey(String cacheKey) {
        adapter.setCacheKey(cacheKey);
    }



    public void setPlacementId(String placementId) {
        adapter.setPlacementId(placementId);
    }

}
