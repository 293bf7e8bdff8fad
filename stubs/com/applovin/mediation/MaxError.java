/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): a load or show error, with the waterfall that was tried.
 */
package com.applovin.mediation;

public class MaxError {

    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    public MaxError(int code, String message, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Both of these echo the MAX error here, while the MAX SDK gives the mediated network's own
     * code and message.
     */
    public int getMediatedNetworkErrorCode() {
        return code;
    }

    public String getMediatedNetworkErrorMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    public String getAdLoadFailureInfo() {
        return waterfall != null ? waterfall.getName() + ": " + message : message;
    }
}
