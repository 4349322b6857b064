/*
 * Runs the declare-config permission upgrade, then checks every mapping row it added next to the
 * one seeded row.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;

class DeclareConfigPermItemUpgradeServiceTest {

    @Test
    void mapsEachDeclareConfigItemToTheAllEntity() throws Exception {
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of("runs/upgrade-declareconfigpermitem.json"))).result;
        assertTrue(r.isSuccess());
        List<DynamicObject> rows = EntityStore.rows("perm_item_auth_upgrade");
        // Nine rows: the seeded row plus eight added ones.
        assertEquals(9, rows.size());
        // the seeded mapping of another entity stays as it was
        assertEquals("tsate_declare_record_all", EntityStore.byId("perm_item_auth_upgrade", 1L).getString("newentity"));
        // The added rows follow the seeded row in store order. Each maps the same item from
        // tsate_declare_config to tsate_declare_config_all.
        for (DynamicObject row : rows.subList(1, 9)) {
            assertEquals("tsate_declare_config", row.getString("oldentity"));
            assertEquals("tsate_declare_config_all", row.getString("newentity"));
            assertEquals(row.getString("oldpermitem"), row.getString("newpermitem"));
        }
    }
}
