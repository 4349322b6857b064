/*
 * Runs the recorded account auto-create job, then checks the account table and the returned id.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * getAccountIdWithAutoCreate for the special-login config 402 (runs/qxy-process-account-autocreate.json): the ordinary
 * account exists, so only 402's account is created, and its id is returned.
 */
class QxyAccountAutoCreateTest {

    @Test
    void autoCreate() throws Exception {
        // The runner's result is the id the service returned.
        Object result = Run.run(Files.readString(Path.of("runs/qxy-process-account-autocreate.json"))).result;
        List<DynamicObject> accounts = EntityStore.rows("tsate_qxy_account");
        // One row came from the run's data and one was created, so exactly two rows means no
        // duplicate of the ordinary account was made.
        assertEquals(2, accounts.size());
        assertEquals("1101001", accounts.get(0).getString("accountid"));
        assertEquals("402", accounts.get(1).getString("declareconfigid"));
        // The id handed back must be the one stored on the newly created row.
        assertEquals(accounts.get(1).getString("accountid"), result);
    }
}
