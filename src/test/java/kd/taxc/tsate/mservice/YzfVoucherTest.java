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

/** yzf wspz / sbbfile through MessageSendPlugin: certificate task, then the refresh that saves the files. */
class YzfVoucherTest {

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
    void wspzStartsTheCertificateTask() throws Exception {
        ApiResult r = run("wspz");
        assertEquals("2", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void wspzRefreshSavesTheCertificate() throws Exception {
        run("wspz");
        ApiResult r = run("wspz-refresh");
        assertEquals("4", r.getErrorCode());
        assertTrue(String.valueOf(r.getData()).contains("/files/yzf-QY91440300YZF000005A-2024-3-1.pdf"));
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    @Test
    void sbbfileRefreshSavesTheDeclarationFile() throws Exception {
        assertEquals("2", run("sbbfile").getErrorCode());
        ApiResult r = run("sbbfile-refresh");
        assertEquals("4", r.getErrorCode());
        assertTrue(String.valueOf(r.getData()).contains("-2024-3-2.pdf"));
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }
}
