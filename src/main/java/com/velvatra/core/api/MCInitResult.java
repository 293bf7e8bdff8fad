/*
 * Collects the outcome of the SDK's start. Its list and map are filled in place by whoever records
 * each mediation, and create builds a result that carries only an error message.
 */
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of the SDK's start: the mediations that initialized, those that failed with their
 * messages, and an error message when the strategy could not be had.
 */
public class MCInitResult {

    public final List<Integer> successMediationIdList = new ArrayList<>();
    /**
     * Insertion-ordered, so failed mediations print in the order they were recorded.
     */
    public final Map<Integer, String> failedMediationIdMap = new LinkedHashMap<>();
    /**
     * Starts empty rather than null; only create sets it.
     */
    public String errorMsg = "";

    public static MCInitResult create(String errorMsg) {
        MCInitResult result = new MCInitResult();
        result.errorMsg = errorMsg;
        return result;
    }

    public List<Integer> getSuccessMediationIdList() {
        return successMediationIdList;
    }

    public Map<Integer, String> getFailedMediationIdMap() {
        return failedMediationIdMap;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "MCInitResult{success=" + successMediationIdList + ", failed=" + failedMediationIdMap
                + ", errorMsg='" + errorMsg + "'}";
    }
}
