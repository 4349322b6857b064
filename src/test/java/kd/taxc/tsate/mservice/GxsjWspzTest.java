package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;

import host.EntityStore;

class GxsjWspzTest {

    @Test
    void issuesTheVoucherOfThePaymentAndSavesItsFile() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-wspz");
        VoucherInfo info = (VoucherInfo) r.getData();
        assertEquals("p0000000000000000000000000000001", info.getDzsphm());
        assertEquals("2", GxsjRuns.recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
        assertEquals("完税证明", EntityStore.rows("tsate_sbpz_admin").get(0).getString("name"));
        assertEquals(List.of("declare:done", "pay:done", "voucher:done"), GxsjRuns.bureauTasks());
    }

    @Test
    void refreshOfAnIssuedVoucherFindsItBySerial() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-wspz-refresh");
        VoucherInfo info = (VoucherInfo) r.getData();
        assertEquals("v0000000000000000000000000000001", info.getWszmuuid());
        assertTrue(info.getFileUrl().endsWith(".pdf"));
        assertEquals("2", GxsjRuns.recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }
}
