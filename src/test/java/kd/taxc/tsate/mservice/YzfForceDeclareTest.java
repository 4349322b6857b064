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

/** yzf addSbQzsbBean (forced declaration settings) through MessageSendPlugin. */
class YzfForceDeclareTest {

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
    void sendsTheSettings() throws Exception {
        ApiResult r = run("qzsb");
        assertEquals("4", r.getErrorCode());
        assertEquals("1 setting(s) saved", r.getMessage());
    }
}
