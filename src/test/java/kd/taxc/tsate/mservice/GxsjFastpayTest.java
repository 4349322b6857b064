package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

import host.EntityStore;
import host.Run;

class GxsjFastpayTest {

    @Test
    void paysTheTaxDueOfTheFiledDeclaration() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-fastpay");
        assertEquals("2", r.getData());
        assertEquals("paid", GxsjRuns.declaration().getString("paystatus"));
        assertEquals("2", GxsjRuns.recordStatus());
        List<DynamicObject> requests = EntityStore.rows("tsate_declare_status_info");
        assertEquals(1, requests.size());
        assertEquals("3", requests.get(0).getString("requesttype"));
        assertEquals(List.of("declare:done", "pay:done"), GxsjRuns.bureauTasks());
    }

    @Test
    void refreshReadsThePaymentOfThePeriod() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-fastpay-refresh");
        assertEquals("2", r.getData());
        assertTrue(r.getMessage().contains("1250.00"));
        assertEquals("paid", GxsjRuns.declaration().getString("paystatus"));
        assertEquals("2", GxsjRuns.recordStatus());
    }

    @Test
    void aPaymentTheBureauAlreadyHoldsEndsPaidWithoutPayingAgain() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/gxsj-fastpay.json")));
        JSONArray tasks = run.getJSONObject("tables").getJSONArray("gxsj_task");
        JSONObject paid = (JSONObject) tasks.getJSONObject(0).clone();
        paid.put("fseq", "p0000000000000000000000000000001");
        paid.put("fservice", "pay");
        tasks.add(paid);
        ApiResult r = (ApiResult) Run.run(run.toJSONString()).result;
        assertEquals("2", r.getData());
        assertEquals("paid", GxsjRuns.declaration().getString("paystatus"));
        assertEquals(0, EntityStore.rows("tsate_declare_status_info").size());
        assertEquals(List.of("declare:done", "pay:done"), GxsjRuns.bureauTasks());
    }
}
