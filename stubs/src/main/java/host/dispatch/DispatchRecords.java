// Part of the stand-ins for the other apps' services (host.dispatch.*): keeps each call in the entity store and
// builds the answer text in the shape the code reads as kd.taxc.tsate.common.constant.RequestResult
// ({"success":..,"errorCode":..,"message":..,"data":..}).
package host.dispatch;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class DispatchRecords {

    private DispatchRecords() {
    }

    /** Saves one row of the entity with the given values (plus createtime) and returns its id. */
    static long save(String entity, Map<String, Object> values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            obj.set(e.getKey(), e.getValue());
        }
        obj.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    static String answer(boolean success, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("errorCode", success ? "0" : "1");
        result.put("message", message == null ? "" : message);
        result.put("data", data);
        return JSON.toJSONString(result);
    }

    static String json(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }
}
