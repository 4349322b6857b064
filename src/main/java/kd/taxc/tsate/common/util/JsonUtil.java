/*
 * Converts between objects and JSON text with fastjson, and reads values by path. getJsonData
 * evaluates a JSONPath and then converts the result into the requested class. It uses a direct
 * cast where possible, the JSON text where a String is asked for, and otherwise a re-parse of the
 * value's JSON.
 */
package kd.taxc.tsate.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

/**
 * JSON helpers on fastjson.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /** Map entries with a null value are written too (as null), as the signed request texts count them. */
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Null or blank text gives null for any target class.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        if (Map.class.isAssignableFrom(clazz) && !JSONObject.class.isAssignableFrom(clazz)) {
            // a map target gets ordered maps all the way down: nested objects are LinkedHashMaps
            // that print as JSON
            return (T) com.alibaba.fastjson2.JSON.parseObject(json);
        }
        // JSONObject targets and all other types are handled by fastjson 1.
        return JSON.parseObject(json, clazz);
    }

    /**
     * The value at a dotted path with optional indexes ("data.detail[0].dataList") converted to
     * clazz, or null when the path is missing.
     */
    public static <T> T getJsonData(JSONObject json, String path, Class<T> clazz) {
        if (json == null || path == null) {
            return null;
        }
        // The "$." prefix turns the caller's dotted path into a root-relative JSONPath expression.
        Object value = JSONPath.eval(json, "$." + path);
        if (value == null) {
            return null;
        }
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        if (clazz == String.class) {
            return clazz.cast(value instanceof CharSequence ? value.toString() : JSON.toJSONString(value));
        }
        // A value of another type is written as JSON and parsed into clazz. For example, an
        // Integer 5 asked for as Long gives the text "5" and then 5L.
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(text, clazz);
    }
}
