/*
 * Runs the recorded account-sync scenario from a JSON file, then checks the stored
 * tsate_qxy_account rows, both config statuses and the sync record. The assertions rely on row
 * order, with the ordinary config's account written before the special-login one.
 */
package kd.taxc.tsate.business.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Hosted-account sync of the special-login config 402 handed to the consumer (runs/qxy-process-account.json): the org's
 * ordinary config 401 gets its account first, then 402 its own; both bound to product 0022.
 */
class QxyAccountProcessTest {

    @Test
    void accountSync() throws Exception {
        Run.run(Files.readString(Path.of("runs/qxy-process-account.json")));
        List<DynamicObject> accounts = EntityStore.rows("tsate_qxy_account");
        // Two rows show that the ordinary config got an account as well, not only the config
        // handed over.
        assertEquals(2, accounts.size());
        assertEquals("401", accounts.get(0).getString("declareconfigid"));
        assertEquals("0", accounts.get(0).getString("specificsubjectlogin"));
        assertEquals("402", accounts.get(1).getString("declareconfigid"));
        assertEquals("1", accounts.get(1).getString("specificsubjectlogin"));
        assertEquals("0022", accounts.get(1).getString("products"));
        // Each config gets its own account id.
        assertNotEquals(accounts.get(0).getString("accountid"), accounts.get(1).getString("accountid"));
        // Both configs end in account status "2", matching the TGZHGL record's execute status "2".
        assertEquals("2", EntityStore.byId("tsate_declare_config", 401L).getString("accountstatus"));
        assertEquals("2", EntityStore.byId("tsate_declare_config", 402L).getString("accountstatus"));
        DynamicObject record = EntityStore.rows("tsate_declare_record").get(0);
        assertEquals("TGZHGL", record.getString("executetype"));
        assertEquals("2", record.getString("executestatus"));
    }
}
