package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;

class GxsjQcxzTest {

    @Test
    void listsTheFiledDeclarationStillToPay() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-qcxz");
        assertTrue(r.getSuccess());
        assertTrue(String.valueOf(r.getData()).contains("<sxmc>待缴款</sxmc>"));
        assertEquals("2", GxsjRuns.recordStatus());
    }

    @Test
    void refreshListsTheDeclarationInProcess() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-qcxz-refresh");
        assertTrue(String.valueOf(r.getData()).contains("<sxmc>申报处理中</sxmc>"));
        assertEquals("2", GxsjRuns.recordStatus());
    }
}
