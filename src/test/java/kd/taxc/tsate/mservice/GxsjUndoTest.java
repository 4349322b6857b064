package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;

class GxsjUndoTest {

    @Test
    void cancelsTheFiledDeclaration() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-undo");
        assertTrue(r.getSuccess());
        assertEquals("editing", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("unpaid", GxsjRuns.declaration().getString("paystatus"));
        assertEquals("2", GxsjRuns.recordStatus());
        assertEquals(List.of("declare:cancelled"), GxsjRuns.bureauTasks());
    }

    @Test
    void refreshSeesNoDeclarationLeftAtTheBureau() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-undo-refresh");
        assertEquals("3", r.getData());
        assertEquals("editing", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("2", GxsjRuns.recordStatus());
    }
}
