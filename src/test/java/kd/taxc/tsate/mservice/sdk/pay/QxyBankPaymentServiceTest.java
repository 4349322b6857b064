package kd.taxc.tsate.mservice.sdk.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Run;

/**
 * Bank payment on the qxy channel; the declaration on another channel (5002, zwy) is refused. The result of the task
 * the send started is paid; a task id the server never gave is not.
 */
class QxyBankPaymentServiceTest {

    private static JSONObject run(String file) {
        return JSON.parseObject((String) Run.run(file).result);
    }

    @Test
    void bankPayment() throws Exception {
        JSONObject r = run(Files.readString(Path.of("runs/qxy-bankpay-send.json")));
        JSONObject sent = (JSONObject) r.get(5001);
        assertTrue(sent.getBooleanValue("success"));
        String taskId = sent.getJSONObject("data").getString("taskId");
        assertTrue(taskId.startsWith("loadPaymentTask-"));
        assertFalse(((JSONObject) r.get(5002)).getBooleanValue("success"));
        assertEquals("500", ((JSONObject) r.get(5002)).getString("code"));

        JSONObject result = JSON.parseObject(Files.readString(Path.of("runs/qxy-bankpay-result.json")));
        JSONObject unknown = run(result.toJSONString());
        assertEquals("2", ((JSONObject) unknown.get(5001)).getJSONObject("data").getString("taskStatus"));

        result.getJSONObject("entry").getJSONArray("args").getJSONObject(0)
                .put("5001", "{\"taskId\":\"" + taskId + "\",\"supplierCode\":\"qxy\"}");
        JSONObject paid = run(result.toJSONString());
        assertEquals("3", ((JSONObject) paid.get(5001)).getJSONObject("data").getString("taskStatus"));
    }
}
