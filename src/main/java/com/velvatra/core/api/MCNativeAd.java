package com.velvatra.core.api;

/**
 * A native ad's content; native ads are not loaded by this build.
 */
public class MCNativeAd {
}
