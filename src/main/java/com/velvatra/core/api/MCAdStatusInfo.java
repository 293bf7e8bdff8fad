/*
 * A snapshot of an ad's loading and ready flags, fixed at construction. Its list of ad infos
 * starts empty and callers fill it afterwards.
 */
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether an ad is loading or ready, and the info of its loaded ads.
 */
public class MCAdStatusInfo {

    public final boolean loading;
    public final boolean ready;
    public final List<MCAdInfo> adInfoList = new ArrayList<>();

    public MCAdStatusInfo(boolean loading, boolean ready) {
        this.loading = loading;
        this.ready = ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return ready;
    }

    public List<MCAdInfo> getAdInfoList() {
        return adInfoList;
    }

    @Override
    public String toString() {
        // The list prints through each MCAdInfo's JSON toString.
        return "MCAdStatusInfo{loading=" + loading + ", ready=" + ready + ", ads=" + adInfoList + "}";
    }
}
