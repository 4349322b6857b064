package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

import host.EntityStore;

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
}
