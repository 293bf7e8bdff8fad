package com.velvatra.nativead.api;

/**
 * Set by the app for native ad content; native ads are not loaded by this build.
 */
public interface MCNativeAdListener {
}
