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

/** yzf directdeclare through MessageSendPlugin: declare, and re-declare on refresh while still declaring. */
class YzfDirectDeclareTest {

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
    void declaresAndMarksDeclared() throws Exception {
        ApiResult r = run("directdeclare");
        // the returned result is the status query before the declaration: task not started
        assertEquals("1", r.getErrorCode());
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals("QY91440300YZF000001A", row("tsate_declare_register").getString("authorizationcode"));
        assertTrue(row("tsate_declare_record").getString("detaillog_tag").contains("<ynse>1300.0</ynse>"));
    }

    @Test
    void declaresASmallScaleDeclaration() throws Exception {
        run("directdeclare-xgmnsr");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertTrue(row("tsate_declare_record").getString("detaillog_tag").contains("<sblx>zzsxgmnsr</sblx>"));
    }

    @Test
    void refreshRedeclaresASubmittedDeclarationWithoutTask() throws Exception {
        run("directdeclare-refresh");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
    }
}
