/*
 * An immutable record of one adapter's failure: which mediation it came from, the SDK-level code
 * and message, and the ad network's own code, message and error object as received.
 */
package com.velvatra.core.api;

/**
 * Why one unit of a waterfall did not fill: the adapter's error, the network's own code and
 * message, and the network's error object.
 */
public class MCAdapterError {

    public final int mediationId;
    public final int code;
    public final String message;
    /**
     * The MAX adapter puts 0 and an empty message here when it has no MaxError.
     */
    public final int mediatedNetworkErrorCode;
    public final String mediatedNetworkErrorMessage;
    /**
     * Typed as Object so it can hold any network's error type; it may be null.
     */
    public final Object originError;

    public MCAdapterError(int mediationId, int code, String message, int mediatedNetworkErrorCode,
                          String mediatedNetworkErrorMessage, Object originError) {
        this.mediationId = mediationId;
        this.code = code;
        this.message = message;
        this.mediatedNetworkErrorCode = mediatedNetworkErrorCode;
        this.mediatedNetworkErrorMessage = mediatedNetworkErrorMessage;
        this.originError = originError;
    }

    public int getMediationId() {
        return mediationId;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getMediatedNetworkErrorCode() {
        return mediatedNetworkErrorCode;
    }

    public String getMediatedNetworkErrorMessage() {
        return mediatedNetworkErrorMessage;
    }

    public Object getOriginError() {
        return originError;
    }

    @Override
    public String toString() {
        // Only the code and message appear, e.g. MCAdapterError{3, no fill}; the network fields
        // are left out.
        return "MCAdapterError{" + code + ", " + message + "}";
    }
}
