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

/** yzf verify through MessageSendPlugin: company added when not registered, modified when registered. */
class YzfVerifyTest {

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
    void addsTheCompany() throws Exception {
        ApiResult r = run("verify-add");
        assertEquals("4", r.getErrorCode());
        assertEquals("QY91440300YZF000004A", r.getData());
        assertEquals("QY91440300YZF000004A", row("tsate_declare_register").getString("authorizationcode"));
    }

    @Test
    void modifiesARegisteredCompany() throws Exception {
        ApiResult r = run("verify-modify");
        assertEquals("4", r.getErrorCode());
        assertEquals("company modified", r.getMessage());
        assertEquals(401L, row("tsate_declare_register").getLong("id"));
    }
}
