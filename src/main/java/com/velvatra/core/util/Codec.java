/*
 * Every string the SDK decodes passes through this single static method.
 */
package com.velvatra.core.util;

/**
 * The SDK's hidden strings pass through decode; this build hides none, so decode returns its
 * argument unchanged.
 */
public class Codec {

    public static String decode(String s) {
        return s;
    }
}
