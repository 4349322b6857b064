// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.util.json.JsonUtil (object to JSON text);
// the work is done by the project's kd.taxc.tsate.common.util.JsonUtil.
package kd.taxc.bdtaxr.common.util.json;

public class JsonUtil {

    public static String toJson(Object obj) {
        return kd.taxc.tsate.common.util.JsonUtil.toJson(obj);
    }
}
