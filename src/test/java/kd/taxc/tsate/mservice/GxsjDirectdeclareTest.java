package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

import host.EntityStore;

class GxsjDirectdeclareTest {

    @Test
    void declarationIsAcceptedAndItsSerialKept() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-directdeclare");
        assertTrue(r.getSuccess());
        assertEquals("2", r.getErrorCode());
        assertEquals("declaring", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("1", GxsjRuns.recordStatus());
        List<DynamicObject> requests = EntityStore.rows("tsate_declare_status_info");
        assertEquals(1, requests.size());
        String tranSeq = requests.get(0).getString("requestid");
        assertTrue(String.valueOf(r.getData()).contains(tranSeq));
        assertTrue(EntityStore.byId("tsate_declare_record", 9001L).getString("detaillog_tag").contains("<ybtse>1250.00</ybtse>"));
        assertEquals(List.of("declare:accepted"), GxsjRuns.bureauTasks());
    }

    @Test
    void refreshReadsTheOutcomeByRequestId() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-directdeclare-refresh");
        assertEquals("4", r.getData());
        assertEquals("declared", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("2", GxsjRuns.recordStatus());
        assertEquals("2", EntityStore.byId("tsate_declare_status_info", 701L).getString("executestatus"));
        assertEquals(List.of("declare:done"), GxsjRuns.bureauTasks());
    }
}
