/*
 * Finds a declaration date (sbrq) string in a response JSON. It first tries each QxyPdfSbrqEnum
 * entry whose root node key is present, following its dotted subpath. If none yields a non-empty
 * value, it searches recursively for sbrq1 or sbrq keys.
 */
package kd.taxc.tsate.msmessage.util;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPdfSbrqEnum;

public class QxyBeanDataUtil {
	
	
	public static String extractSbrq(JSONObject repData) {
        if (repData == null) return null;

        for (QxyPdfSbrqEnum e : QxyPdfSbrqEnum.values()) {
            if (repData.containsKey(e.getRootNode())) {
                // paths[0] is skipped and the walk starts at repData itself; e.g. "a.b.c" reads
                // repData.getJSONObject("b").getString("c").
                String[] paths = e.getSubPath().split("\\.");
                JSONObject cur = repData;
                for (int i = 1; i < paths.length - 1; i++) {
                    cur = cur.getJSONObject(paths[i]);
                    if (cur == null) break;
                }
                if (cur != null) {
                    String val = cur.getString(paths[paths.length - 1]);
                    if (StringUtil.isNotEmpty(val)) return val;
                }
            }
        }
        return searchSbrqRecursive(repData, 0);
    }

    private static String searchSbrqRecursive(JSONObject json, int depth) {
        // repData is depth 0, so levels 0 through 3 are searched.
        if (json == null || depth > 3) return null;

        // sbrq1 wins over sbrq at the same level, and both are checked before any child object,
        // which are visited in keySet order.
        if (json.containsKey("sbrq1")) {
            String val = json.getString("sbrq1");
            if (StringUtil.isNotEmpty(val)) return val;
        }

        if (json.containsKey("sbrq")) {
            String val = json.getString("sbrq");
            if (StringUtil.isNotEmpty(val)) return val;
        }

        for (String key : json.keySet()) {
            Object child = json.get(key);
            if (child instanceof JSONObject) {
                String val = searchSbrqRecursive((JSONObject) child, depth + 1);
                if (StringUtil.isNotEmpty(val)) return val;
            }
        }
        return null;
    }

}
