/*
 * Turns a monitoring record into a notification action. getTrigger finds the requester's trigger
 * value in the record and builds the event map from the record at that moment. It returns a lambda
 * that logs the map as JSON each time notifyEvent is called.
 */
package kd.taxc.tsate.business.event.trigger;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Builds the trigger of a monitoring record whose requester asked to be told when it closes (the
 * event trigger kept in the record's task context).
 */
public class TriggerHelper {

    private static final Log logger = LogFactory.getLog(TriggerHelper.class);

    public static final String FIELD_EVENT_TRIGGER = "eventtrigger";

    public static final String KEY_EVENT_TRIGGER = "eventTrigger";

    /**
     * Trigger of the record, or null when the record carries none.
     */
    public static IEventTrigger getTrigger(DynamicObject record, String log) {
        if (record == null) {
            return null;
        }
        // The dedicated field takes precedence over the task context; with neither, the record
        // gets no trigger.
        String eventTrigger = readEventTrigger(record);
        if (StringUtils.isEmpty(eventTrigger)) {
            return null;
        }
        // Values are captured now, so a status changed after getTrigger does not appear in the
        // event, and the same map is logged on every notifyEvent call.
        final Map<String, Object> event = new LinkedHashMap<>(8);
        event.put("event", "task_record_closed");
        event.put("eventtrigger", eventTrigger);
        event.put("recordid", record.get("id"));
        event.put("executestatus", record.getString("executestatus"));
        event.put("log", log);
        return () -> logger.info("tsate event {}", JSON.toJSONString(event));
    }

    private static String readEventTrigger(DynamicObject record) {
        String eventTrigger = record.getString(FIELD_EVENT_TRIGGER);
        if (StringUtils.isNotEmpty(eventTrigger)) {
            return eventTrigger;
        }
        // As a fallback, the task context is parsed as JSON text and the trigger is taken from its
        // eventTrigger key.
        String context = record.getString("taskcontext_tag");
        if (StringUtils.isEmpty(context)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(context);
            return json == null ? null : json.getString(KEY_EVENT_TRIGGER);
        } catch (Exception e) {
            return null;
        }
    }
}
