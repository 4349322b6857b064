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

/** yzf sbsxxz and JKJGXX through MessageSendPlugin, and their refresh. */
class YzfSbsxDownloadTest {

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
    void sbsxxzRefreshWaitsThenSavesTheDeclarationItems() throws Exception {
        assertTrue(run("sbsxxz").getSuccess());
        run("sbsxxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("sbsxxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        // no declaration was sent for the period: VAT not declared, nothing paid
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        assertEquals("0", item.getString("sbzt"));
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo(item.getBigDecimal("ybtse")));
    }

    @Test
    void jkjgxxRefreshSavesThePayments() throws Exception {
        run("fastpay");
        assertTrue(run("jkjgxx").getSuccess());
        run("jkjgxx-refresh");
        run("jkjgxx-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        assertEquals(0, new java.math.BigDecimal("1300").compareTo(item.getBigDecimal("sjje")));
    }

    @Test
    void jkjgxxRefreshWithoutStartedTaskFails() throws Exception {
        run("jkjgxx-refresh");
        assertEquals("3", row("tsate_declare_record").getString("executestatus"));
    }
}
