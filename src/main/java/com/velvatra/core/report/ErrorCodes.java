/*
 * Holds a fixed set of negative integer error codes as public static final constants, grouped
 * around -1000, -10000 and -99999; the class keeps no state and its public constructor does
 * nothing.
 */
package com.velvatra.core.report;

public class ErrorCodes {
    public static final int ERROR_NEG_10000 = -10000;
    public static final int ERROR_NEG_10001 = -10001;
    public static final int ERROR_NEG_10002 = -10002;
    public static final int ERROR_NEG_1000 = -1000;
    public static final int ERROR_NEG_1001 = -1001;
    public static final int ERROR_NEG_1002 = -1002;
    public static final int ERROR_NEG_1003 = -1003;
    public static final int ERROR_NEG_1004 = -1004;
    public static final int ERROR_NEG_1005 = -1005;
    public static final int ERROR_NEG_1006 = -1006;
    public static final int ERROR_NEG_1007 = -1007;
    public static final int ERROR_NEG_9998 = -9998;
    public static final int ERROR_NEG_9999 = -9999;
    public static final int ERROR_NEG_99999 = -99999;

    public ErrorCodes() {
    }
}
