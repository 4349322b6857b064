/*
 * Publishes a status-change event for a declaration main row. The caller takes a snapshot with
 * copyData before changing the row, then passes the snapshot and the changed row to
 * convertDataAndSendEvent. That method compares declaration and payment status and, on a change,
 * logs one JSON event through publish. publish is package-visible and is also used by
 * FKXXChangedEventBusiness.
 */
package kd.taxc.tsate.business.event;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * "Declaration main status changed" event: a snapshot of the declaration before a status update,
 * compared with the row afterwards; a change of declaration or payment status is published.
 */
public class DeclareMainStatusChangedEventBusiness {

    private static final Log logger = LogFactory.getLog(DeclareMainStatusChangedEventBusiness.class);

    /**
     * Only these fields are set on the snapshot; any other field read from it is left unset by
     * copyData.
     */
    private static final String[] SNAPSHOT_FIELDS = { "id", "org", "templatetype", "skssqq", "skssqz", "declarestatus", "paystatus" };

    /**
     * Copy of the fields the event is built from.
     */
    public static DynamicObject copyData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        // The copy is a separate object of the same entity type, so fields set on the declaration
        // afterwards do not change the copy's fields.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(declare.getDataEntityType().getName());
        for (String field : SNAPSHOT_FIELDS) {
            copy.set(field, declare.get(field));
        }
        return copy;
    }

    public static void convertDataAndSendEvent(DynamicObject oldData, DynamicObject newData) {
        // Without both a snapshot and a current row there is nothing to compare, so no event is
        // sent.
        if (oldData == null || newData == null) {
            return;
        }
        String oldDeclareStatus = oldData.getString("declarestatus");
        String newDeclareStatus = newData.getString("declarestatus");
        String oldPayStatus = oldData.getString("paystatus");
        String newPayStatus = newData.getString("paystatus");
        // Objects.equals counts two nulls as equal, so a status that stays empty sends nothing.
        // Example: declarestatus unchanged but paystatus going from null to a value sends an event
        // carrying both old and new values.
        if (Objects.equals(oldDeclareStatus, newDeclareStatus) && Objects.equals(oldPayStatus, newPayStatus)) {
            return;
        }
        // Insertion order is kept, so the logged JSON lists the keys in the order they are put
        // here.
        Map<String, Object> event = new LinkedHashMap<>(16);
        event.put("event", "declaremain_status_changed");
        event.put("id", newData.get("id"));
        // References are reduced to their id so the event carries plain values.
        event.put("org", idOf(newData.get("org")));
        event.put("templatetype", idOf(newData.get("templatetype")));
        event.put("skssqq", newData.get("skssqq"));
        event.put("skssqz", newData.get("skssqz"));
        event.put("olddeclarestatus", oldDeclareStatus);
        event.put("newdeclarestatus", newDeclareStatus);
        event.put("oldpaystatus", oldPayStatus);
        event.put("newpaystatus", newPayStatus);
        publish(event);
    }

    /**
     * Returns the id of a loaded reference; any other value, null included, is returned unchanged.
     */
    static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        return value;
    }

    /**
     * Publishes an event to the event log.
     */
    static void publish(Map<String, Object> event) {
        // The event is only written as an info line, "tsate event" followed by the map's JSON.
        logger.info("tsate event {}", JSON.toJSONString(event));
    }
}
