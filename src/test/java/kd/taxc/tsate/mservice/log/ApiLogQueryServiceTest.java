/*
 * Queries API logs by declaration id through the methods named in runs/ms-apilog.json. The call
 * helper rewrites the entry's method name and its third argument, the sbbid, so one description
 * serves all three query methods. Declaration 9001 has a log and 9002 has none. The tests cover
 * the flattened map, the raw log record, the ordered JSON, and the empty answers for a declaration
 * without a log.
 */
package kd.taxc.tsate.mservice.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Run;

class ApiLogQueryServiceTest {

    private static Object call(String method, long sbbid) throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-apilog.json")));
        JSONObject entry = run.getJSONObject("entry");
        entry.put("method", method);
        JSONArray args = entry.getJSONArray("args");
        // Argument index 2 carries the sbbid; the other two arguments stay as the file gives them.
        args.set(2, sbbid);
        return Run.run(run.toJSONString()).result;
    }

    @Test
    void queryApilogJsonToMapBySbbid() throws Exception {
        Map<?, ?> result = (Map<?, ?>) Run.run(Files.readString(Path.of("runs/ms-apilog.json"))).result;
        // keys with one dot become "a#b"; a key without a dot is dropped
        assertEquals(Map.of("gst#ackno", "ACK-9001", "gst#taxrefno", "T01SG0001", "gst#totstdsupply", "1000"), result.get("data"));
        // trim drops surrounding whitespace before the exact comparison.
        assertEquals("{\"ackNo\":\"ACK-9001\",\"returnCode\":\"10\"}", String.valueOf(result.get("json")).trim());
    }

    @Test
    void queryApilogBySbbidAndOrder() throws Exception {
        // queryApilogBySbbid returns the log record as a JSON string whose rep field is itself
        // JSON text, so rep is parsed a second time.
        JSONObject log = JSONObject.parseObject((String) call("queryApilogBySbbid", 9001L));
        assertEquals(1101L, log.getLongValue("id"));
        assertEquals("ACK-9001", JSONObject.parseObject(log.getString("rep")).getJSONObject("data").getString("ackNo"));
        assertEquals("{\"ackNo\":\"ACK-9001\",\"returnCode\":\"10\"}", String.valueOf(call("queryApilogJsonOrderBySbbid", 9001L)).trim());
    }

    @Test
    void aDeclarationWithoutLog() throws Exception {
        JSONObject failure = JSONObject.parseObject((String) call("queryApilogBySbbid", 9002L));
        assertEquals(Boolean.FALSE, failure.getBoolean("success"));
        assertEquals("apilog not exist", failure.getString("message"));
        // Without a log, the map method returns empty strings under both keys, and the ordered
        // method returns an empty string.
        assertEquals(Map.of("data", "", "json", ""), call("queryApilogJsonToMapBySbbid", 9002L));
        assertEquals("", call("queryApilogJsonOrderBySbbid", 9002L));
    }
}
