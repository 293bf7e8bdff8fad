/*
 * Stores ad events as records and uploads them at once for configured event types. handle returns
 * early when event sending is disabled or when the event's type is filtered for the current
 * format. Otherwise it saves the event through EventWriter and then asks the immediate map whether
 * to upload now. Both maps are keyed by formatId as a decimal string and hold integer type IDs.
 * formatId and sentImmediately persist on the instance between calls until reset.
 */
package com.velvatra.core.send;

import android.text.TextUtils;

import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdEvent;
import com.velvatra.core.record.EventRecord;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.upload.EventUploader;

import java.util.List;
import java.util.Map;

public class EventSendHandler extends SendHandler<AdEvent> {

    public final String LOG_TAG = "c";

    /**
     * Turns true the first time an immediate upload is triggered and stays true, being passed to
     * each later upload, until reset clears it.
     */
    public boolean sentImmediately = false;

    public int formatId;

    @Override
    public void send() {
        if (isSdkDisabled()) {
            return;
        }
        new EventUploader().upload(sentImmediately);
    }

    @Override
    public boolean isSdkDisabled() {
        return ConfigManager.getInstance().isEventSendDisabled();
    }

    @Override
    public void handle(AdEvent data) {
        if (isSdkDisabled()) {
            return;
        }
        if (isFilterNoSend(data)) {
            return;
        }
        // A filtered event is never saved, and a saved event is stored before any upload starts.
        save(data);
        if (needSendImmediately(data)) {
            sentImmediately = true;
            send();
        }
    }

    @Override
    public void save(AdEvent data) {
        if (isSdkDisabled()) {
            return;
        }
        try {
            EventRecord record = new EventRecord();
            record.content = data.toJson(formatId).toString();
            Logger.debug(LOG_TAG, "save request:" + record.describe());
            // Content that serializes to an empty string is logged but not stored.
            if (TextUtils.isEmpty(record.content)) {
                return;
            }
            EventWriter.getInstance(VelvatraDatabaseProvider.getInstance(context)).insert(record);
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean needSendImmediately(AdEvent data) {
        Map<String, List<Integer>> typeIdsByFormat = ConfigManager.getInstance().getConfig().getEventImmediateMap();
        String key = formatId + "";
        String typeIdString = data.getTypeId();
        try {
            if (typeIdString == null || typeIdString.isEmpty()) {
                return false;
            }
            // A non-numeric type ID throws here and is caught below, so it yields false. Example:
            // the map {"3": [1, 5]} with formatId 3 gives true for type "5" and false for "7", and
            // it gives false for any type when formatId is 4.
            int typeId = Integer.valueOf(typeIdString);
            if (!typeIdsByFormat.containsKey(key)) {
                return false;
            }
            List<Integer> typeIds = typeIdsByFormat.get(key);
            Logger.debug(LOG_TAG, "needSendImmediately: " + typeIds.contains(typeId));
            return typeIds.contains(typeId);
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public boolean isFilterNoSend(AdEvent data) {
        Map<String, List<Integer>> typeIdsByFormat = ConfigManager.getInstance().getConfig().getEventFilterMap();
        String key = formatId + "";
        String typeIdString = data.getTypeId();
        try {
            if (typeIdString == null || typeIdString.isEmpty()) {
                return false;
            }
            int typeId = Integer.valueOf(typeIdString);
            // This is the same lookup as needSendImmediately but on the filter map. true means the
            // event is dropped before saving.
            if (!typeIdsByFormat.containsKey(key)) {
                return false;
            }
            List<Integer> typeIds = typeIdsByFormat.get(key);
            Logger.debug(LOG_TAG, "isFilterNoSend: " + typeIds.contains(typeId));
            return typeIds.contains(typeId);
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public void reset() {
        formatId = -1;
        sentImmediately = false;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }
}
