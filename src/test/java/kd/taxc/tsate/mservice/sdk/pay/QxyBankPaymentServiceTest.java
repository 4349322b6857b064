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

/** Bank payment on the qxy channel; the declaration on another channel (5002, zwy) is refused. */
class QxyBankPaymentServiceTest {

    @Test
    void batchSendPaymentTask() throws Exception {
        JSONObject r = JSON.parseObject((String) Run.run(Files.readString(Path.of("runs/qxy-bankpay-send.json"))).result);
        JSONObject sent = (JSONObject) r.get(5001);
        assertTrue(sent.getBooleanValue("success"));
        assertTrue(sent.getJSONObject("data").getString("taskId").startsWith("loadPaymentTask-"));
        assertFalse(((JSONObject) r.get(5002)).getBooleanValue("success"));
        assertEquals("500", ((JSONObject) r.get(5002)).getString("code"));
    }

    @Test
    void batchGetTaskResult() throws Exception {
        JSONObject r = JSON.parseObject((String) Run.run(Files.readString(Path.of("runs/qxy-bankpay-result.json"))).result);
        assertEquals("3", ((JSONObject) r.get(5001)).getJSONObject("data").getString("taskStatus"));
    }
}
