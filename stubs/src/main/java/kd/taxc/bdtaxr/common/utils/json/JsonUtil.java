// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.utils.json.JsonUtil (object to JSON text).
package kd.taxc.bdtaxr.common.utils.json;

public class JsonUtil {

    public static String toJson(Object obj) {
        return kd.taxc.bdtaxr.common.util.json.JsonUtil.toJson(obj);
    }
}
