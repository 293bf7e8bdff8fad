package com.velvatra.core.send;

import android.text.TextUtils;

import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdEvent;
import com.velvatra.core.record.EventRecord;
import com.velvatra.core.storage.DatabaseProvider2;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.upload.EventUploader;

import java.util.List;
import java.util.Map;

/**
 * Stores ad events keyed by the handler's formatId and uploads at once when the config marks the
 * event type as immediate for that format.
 */
public class EventSendHandler extends SendHandler<AdEvent> {

    public final String LOG_TAG = "c";

    /**
     * Once this is set, it stays true until reset(), so every later send() from this handler asks
     * for an immediate upload.
     */
    public boolean sentImmediately = false;

    /**
     * This is 0 on a new handler and -1 after reset(), so callers must set it before each handle.
     */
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
        boolean isFilter = isFilterNoSend(data);
        if (isFilter) {
            return;
        }
        save(data);
        boolean isImmediately = needSendImmediately(data);
        if (isImmediately) {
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
            // The handler's formatId is written into the stored event JSON.
            record.content = data.toJson(formatId).toString();
            Logger.debug(LOG_TAG, "save request:" + record.describe());
            if (TextUtils.isEmpty(record.content)) {
                return;
            }
            EventWriter.getInstance(DatabaseProvider2.getInstance(context)).insert(record);
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean needSendImmediately(AdEvent data) {
        Map<String, List<Integer>> formatIdsMap = ConfigManager.getInstance().getConfig().getEventImmediateMap();
        // The map key is the handler's formatId as text, and the list holds event type ids. For
        // example, formatId 2 and typeId "7" with {"2":[7]} gives true.
        String key = formatId + "";
        String formatIdString = data.getTypeId();
        // Any exception, such as a non-numeric typeId, returns false, so the event waits for a
        // normal upload.
        try {
            if (formatIdString == null || formatIdString.isEmpty()) {
                return false;
            }
            // This local shadows the field and holds the event's type id, not the handler's
            // format.
            int formatId = Integer.valueOf(formatIdString);
            if (!formatIdsMap.containsKey(key)) {
                return false;
            }
            List<Integer> formatIdList = formatIdsMap.get(key);
            Logger.debug(LOG_TAG, "needSendImmediately: " + formatIdList.contains(formatId));
            return formatIdList.contains(formatId);
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public boolean isFilterNoSend(AdEvent data) {
        Map<String, List<Integer>> formatIdsMap = ConfigManager.getInstance().getConfig().getEventFilterMap();
        String key = formatId + "";
        String formatIdString = data.getTypeId();
        // Any exception returns false, so the event is kept and not filtered.
        try {
            if (formatIdString == null || formatIdString.isEmpty()) {
                return false;
            }
            int formatId = Integer.valueOf(formatIdString);
            if (!formatIdsMap.containsKey(key)) {
                return false;
            }
            List<Integer> formatIdList = formatIdsMap.get(key);
            Logger.debug(LOG_TAG, "isFilterNoSend: " + formatIdList.contains(formatId));
            return formatIdList.contains(formatId);
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public void reset() {
        // -1 marks that no format has been set since the last use.
        formatId = -1;
        sentImmediately = false;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }
}
