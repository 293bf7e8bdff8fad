/*
 * Unchecked exception that carries an ErrorInfo and a detail string; getMessage stays null.
 */
package com.velvatra.core.model;

public class SdkStateException extends IllegalStateException {

    public ErrorInfo state;
    public String detail;

    public SdkStateException(ErrorInfo info, String detail) {
        this.state = info;
        this.detail = detail;
    }
}
