package com.velvatra.core.event;

/**
 * How an adapter reports its network's own ad-source events.
 */
public interface AdSourceEventAdapterListener {
}
