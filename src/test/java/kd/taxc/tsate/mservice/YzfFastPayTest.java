package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.providers.YzfHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/** yzf fastpay through MessageSendPlugin, and its refresh. */
class YzfFastPayTest {

    @BeforeEach
    void clearProvider() {
        YzfHandler.clear();
    }

    private static ApiResult run(String name) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/yzf-" + name + ".json"))).result;
    }

    private static DynamicObject row(String entity) {
        List<DynamicObject> rows = EntityStore.rows(entity);
        assertEquals(1, rows.size(), entity);
        return rows.get(0);
    }

    @Test
    void paysAndMarksPaid() throws Exception {
        run("fastpay");
        DynamicObject declare = row("tctb_declare_main");
        assertEquals("paid", declare.getString("paystatus"));
        assertEquals("1", declare.getString("paytype"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void refreshReadsThePaymentDone() throws Exception {
        run("fastpay");
        ApiResult r = run("fastpay-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("paid", row("tctb_declare_main").getString("paystatus"));
    }

    @Test
    void refreshWithoutPaymentLeavesTheDeclaration() throws Exception {
        ApiResult r = run("fastpay-refresh");
        assertEquals("1", r.getErrorCode());
        assertEquals("unpaid", row("tctb_declare_main").getString("paystatus"));
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }
}
