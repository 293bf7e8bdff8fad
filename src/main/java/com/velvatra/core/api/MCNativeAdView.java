package com.velvatra.core.api;

/**
 * The app's view for a native ad; native ads are not loaded by this build.
 */
public class MCNativeAdView {
}
