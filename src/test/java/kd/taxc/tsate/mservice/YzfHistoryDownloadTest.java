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

/** yzf lsxz (history data) through MessageSendPlugin, and its refresh. */
class YzfHistoryDownloadTest {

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
    void startsTheCollection() throws Exception {
        ApiResult r = run("lsxz");
        assertEquals("4", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void refreshWaitsThenSavesTheHistory() throws Exception {
        run("lsxz");
        run("lsxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("lsxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }
}
