/*
 * Stores ad requests as records and uploads them at once for configured request types. handle
 * returns early when request sending is disabled. It then stamps the request, drops it when its
 * type is filtered for its placement, saves it through RequestWriter and checks the immediate map.
 * Both config maps are keyed by the request's placementId and hold integer type IDs.
 * sentImmediately persists on the instance until reset.
 */
package com.velvatra.core.send;

import android.text.TextUtils;

import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdRequest;
import com.velvatra.core.record.RequestRecord;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.RequestWriter;
import com.velvatra.core.upload.RequestUploader;

import java.util.List;
import java.util.Map;

public class RequestSendHandler extends SendHandler<AdRequest> {

    public final String LOG_TAG = "a";

    public boolean sentImmediately = false;

    public RequestSendHandler() {
    }

    @Override
    public void send() {
        if (isSdkDisabled()) {
            return;
        }
        new RequestUploader().upload(sentImmediately);
    }

    @Override
    public boolean isSdkDisabled() {
        return ConfigManager.getInstance().isRequestSendDisabled();
    }

    @Override
    public void handle(AdRequest data) {
        if (isSdkDisabled()) {
            return;
        }

        // The timestamp is written into the caller's request as epoch milliseconds in decimal
        // before filtering, so it is set even on requests that are then dropped.
        data.timestamp = String.valueOf(System.currentTimeMillis());
        if (isFilterNoSend(data)) {
            return;
        }

        save(data);
        if (needSendImmediately(data)) {
            sentImmediately = true;
            send();
        }
    }

    @Override
    public void save(AdRequest data) {
        if (isSdkDisabled()) {
            return;
        }
        try {
            RequestRecord record = new RequestRecord();
            record.content = data.toJson().toString();
            Logger.debug(LOG_TAG, "save request:" + record.describe());
            if (TextUtils.isEmpty(record.content)) {
                return;
            }
            RequestWriter.getInstance(VelvatraDatabaseProvider.getInstance(context)).insert(record);
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean needSendImmediately(AdRequest data) {
        Map<String, List<Integer>> typeIdsByPlacement = ConfigManager.getInstance().getConfig().getRequestImmediateMap();
        String plId = data.placementId;
        String typeIdString = data.typeId;
        if (typeIdString == null || typeIdString.isEmpty()) {
            Logger.debug(LOG_TAG, "needSendImmediately: false");
            return false;
        }
        int typeId;
        // Only a NumberFormatException is caught here, so any other exception raised in this
        // method leaves handle after the request has already been saved.
        try {
            typeId = Integer.valueOf(typeIdString);
        } catch (NumberFormatException e) {
            // A non-numeric typeId waits for a normal upload, as isFilterNoSend keeps it.
            return false;
        }
        // Example: the map {"pl_1": [2, 4]} gives true for placement pl_1 with type "4" and false
        // for type "3" or for any other placement.
        if (!typeIdsByPlacement.containsKey(plId)) {
            return false;
        }
        List<Integer> typeIds = typeIdsByPlacement.get(plId);
        Logger.debug(LOG_TAG, "needSendImmediately:" + typeIds.contains(typeId));
        return typeIds.contains(typeId);
    }

    @Override
    public boolean isFilterNoSend(AdRequest data) {
        Map<String, List<Integer>> typeIdsByPlacement = ConfigManager.getInstance().getConfig().getRequestFilterMap();
        String plId = data.placementId;
        String typeIdString = data.typeId;
        try {
            if (typeIdString == null || typeIdString.isEmpty()) {
                Logger.debug(LOG_TAG, "isFilterNoSend: false");
                return false;
            }
            // A parse failure is caught below and falls through to the final false, so the request
            // is kept and saved.
            int typeId = Integer.valueOf(typeIdString);
            if (!typeIdsByPlacement.containsKey(plId)) {
                return false;
            }
            List<Integer> typeIds = typeIdsByPlacement.get(plId);
            Logger.debug(LOG_TAG, "isFilterNoSend: " + typeIds.contains(typeId));
            return typeIds.contains(typeId);
        } catch (Throwable e) {
        }
        Logger.debug(LOG_TAG, "isFilterNoSend: false");
        return false;
    }

    @Override
    public void reset() {
        // Clears only the immediate flag, since this handler holds no format ID.
        sentImmediately = false;
    }

}
