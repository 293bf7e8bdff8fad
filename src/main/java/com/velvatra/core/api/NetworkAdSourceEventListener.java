package com.velvatra.core.api;

/**
 * Set by the app to hear its networks' own ad-source events; no SDK code calls it.
 */
public interface NetworkAdSourceEventListener {
}
