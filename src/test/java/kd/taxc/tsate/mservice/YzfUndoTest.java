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

/** yzf undo through MessageSendPlugin, and its refresh. */
class YzfUndoTest {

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
    void undoesTheDeclaration() throws Exception {
        run("undo");
        DynamicObject declare = row("tctb_declare_main");
        assertEquals("editing", declare.getString("declarestatus"));
        assertEquals("unpaid", declare.getString("paystatus"));
        // cancelDeclare runs only when the status query itself answers done
        assertEquals(0, EntityStore.rows("host_deferpay_cancel").size());
    }

    @Test
    void refreshReadsTheUndoDone() throws Exception {
        run("undo");
        ApiResult r = run("undo-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("editing", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(9001L, row("host_deferpay_cancel").getLong("sbbid"));
    }
}
