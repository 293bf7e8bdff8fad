/*
 * Runs the same batch upload as EventUploader, but reads and deletes rows through RequestWriter,
 * puts them under "requests" and posts them to UrlConfig.daUrl.
 */
package com.velvatra.core.upload;

import android.content.Context;

import com.velvatra.core.domain.UrlConfig;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.storage.RequestWriter;

/**
 * Uploads the stored ad requests to the ad request endpoint, as EventUploader does events.
 */
public class RequestUploader extends EventUploader {

    @Override
    public EventWriter writer(Context context) {
        return RequestWriter.getInstance(VelvatraDatabaseProvider.getInstance(context));
    }

    @Override
    public String key() {
        return "requests";
    }

    @Override
    public String getUrl() {
        return UrlConfig.daUrl;
    }
}
