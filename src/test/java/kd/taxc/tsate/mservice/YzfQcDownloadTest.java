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

/** yzf qcxz (opening data) through MessageSendPlugin, and its refresh. */
class YzfQcDownloadTest {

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
    void startsTheTaskAndKeepsItsId() throws Exception {
        ApiResult r = run("qcxz");
        assertEquals("4", r.getErrorCode());
        DynamicObject info = row("tsate_declare_status_info");
        assertEquals("5001", info.getString("requestid"));
        assertEquals("6", info.getString("requesttype"));
    }

    @Test
    void refreshWaitsThenSavesTheOpeningData() throws Exception {
        run("qcxz");
        run("qcxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("qcxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }
}
