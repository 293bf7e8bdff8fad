/*
 * Base for report-record managers: it holds the context, and subclasses take each batch of
 * received records.
 */
package com.velvatra.core.base;

import android.content.Context;

import java.util.List;

/**
 * A manager of one kind of report record.
 */
public abstract class BaseManager<T> {

    public final Context context;

    public BaseManager(Context context) {
        this.context = context;
    }

    public abstract void onRecordsReceived(List<T> records);
}
