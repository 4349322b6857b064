/*
 * Logs a feedback-change event for a supplier through
 * DeclareMainStatusChangedEventBusiness.publish, but only when the old and new feedback text
 * differ.
 */
package kd.taxc.tsate.business.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * "Feedback information changed" event of a supplier's declaration feedback (sjfkxx).
 */
public class FKXXChangedEventBusiness {

    public static void convertDataAndSendEvent(SupplierEnum supplier, String oldFkxx, String newFkxx) {
        // StringUtils.equals is null-safe: two nulls count as unchanged, while null against ""
        // counts as a change.
        if (StringUtils.equals(oldFkxx, newFkxx)) {
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>(8);
        event.put("event", "fkxx_changed");
        // A missing supplier is sent as a null code.
        event.put("supplier", supplier == null ? null : supplier.getCode());
        event.put("oldfkxx", oldFkxx);
        event.put("newfkxx", newFkxx);
        DeclareMainStatusChangedEventBusiness.publish(event);
    }
}
