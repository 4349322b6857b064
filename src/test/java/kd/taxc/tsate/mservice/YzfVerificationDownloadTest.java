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

/** yzf sfzhdxx (tax type verification) through MessageSendPlugin, its refresh, and the ISC route. */
class YzfVerificationDownloadTest {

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
    void startsTheTask() throws Exception {
        ApiResult r = run("sfzhdxx");
        assertEquals("4", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void refreshSavesTheVerification() throws Exception {
        run("sfzhdxx");
        ApiResult r = run("sfzhdxx-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertTrue(row("host_taxtype_card").getString("carddata").contains("10104"));
    }

    @Test
    void goesThroughTheIntegrationServiceWhenSwitchedOn() throws Exception {
        ApiResult r = run("sfzhdxx-isc");
        assertEquals("4", r.getErrorCode());
        assertEquals(4, EntityStore.rows("host_isc_tax_service").size());
        assertEquals("script_yzf_add", EntityStore.rows("host_isc_tax_service").get(0).getString("apinumber"));
    }
}
