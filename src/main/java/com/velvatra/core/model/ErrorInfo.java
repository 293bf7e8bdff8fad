/*
 * An immutable pair of code and message. The code is a string, so BaseRequest passes HTTP statuses
 * and server codes through String.valueOf.
 */
package com.velvatra.core.model;

/**
 * Why a request failed: the server's code (or -1 for a network failure) and its message.
 */
public class ErrorInfo {

    public final String code;
    public final String message;

    public ErrorInfo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
