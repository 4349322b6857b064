package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;

class GxsjTbztTest {

    @Test
    void filedAtTheBureauMakesItDeclared() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-tbzt");
        assertEquals("4", r.getData());
        assertEquals("declared", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("2", GxsjRuns.recordStatus());
    }

    @Test
    void refreshWithNothingFiledLeavesTheDeclaration() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-tbzt-refresh");
        assertTrue(r.getSuccess());
        assertEquals("3", r.getData());
        assertEquals("declaring", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("2", GxsjRuns.recordStatus());
    }
}
