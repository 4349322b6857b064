/*
 * Tests bank payment from JSON run descriptions; each answer is a JSON object keyed by declaration
 * id. ProviderServer.reset clears the provider state first, so the tasks this test sees are only
 * the ones it starts. The result run ends with taskStatus "3" for declaration 5001, and
 * batchGetTaskResult on a task id the server did not give returns "2". The send run gives 5001 a
 * task id and refuses 5002.
 */
package kd.taxc.tsate.mservice.sdk.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ProviderServer;
import host.Run;

/**
 * Bank payment on the qxy channel; the declaration on another channel (5002, zwy) is refused. The result of the task
 * the send started (runs/qxy-bankpay-result.json: declare, send, then the result) is paid; a task id the server never
 * gave is not.
 */
class QxyBankPaymentServiceTest {

    private static JSONObject run(String file) {
        // Every answer is a JSON string, so it is parsed once here and the tests read entries by
        // declaration id.
        return JSON.parseObject((String) Run.run(file).result);
    }

    @Test
    void bankPayment() throws Exception {
        ProviderServer.reset();
        JSONObject paid = run(Files.readString(Path.of("runs/qxy-bankpay-result.json")));
        JSONObject data = ((JSONObject) paid.get(5001)).getJSONObject("data");
        assertEquals("3", data.getString("taskStatus"));
        // The payment's voucher number carries the same task-id prefix as the task that paid it.
        assertTrue(data.getJSONArray("pzxhList").getJSONObject(0).getString("pzxh").startsWith("loadPaymentTask-"));

        // Called directly with a hand-built task for declaration 5001 on supplierCode qxy,
        // bypassing the send.
        String unknown = new BankPaymentService().batchGetTaskResult(
                Collections.singletonMap(5001L, "{\"taskId\":\"loadPaymentTask-1\",\"supplierCode\":\"qxy\"}"));
        assertEquals("2", ((JSONObject) JSON.parseObject(unknown).get(5001)).getJSONObject("data").getString("taskStatus"));

        JSONObject sent = run(Files.readString(Path.of("runs/qxy-bankpay-send.json")));
        assertTrue(((JSONObject) sent.get(5001)).getJSONObject("data").getString("taskId").startsWith("loadPaymentTask-"));
        // Declaration 5002 is on another channel, so its entry carries code "500" instead of a
        // task id.
        assertEquals("500", ((JSONObject) sent.get(5002)).getString("code"));
    }
}
