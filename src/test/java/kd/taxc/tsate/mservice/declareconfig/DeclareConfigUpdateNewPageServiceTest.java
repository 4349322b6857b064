/*
 * Runs the new-page upgrade from runs/upgrade-declareconfignewpage.json and checks that it reports
 * success. It then reads back from EntityStore the newpage flag of each tsate_declare_config row
 * and the enable flag of one channel row.
 */
package kd.taxc.tsate.mservice.declareconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.service.upgrade.UpgradeResult;

class DeclareConfigUpdateNewPageServiceTest {

    @Test
    void opensANewPageOnlyUnderATopOfficeWithAnEnabledZwyOrQxyChannel() throws Exception {
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of("runs/upgrade-declareconfignewpage.json"))).result;
        assertTrue(r.isSuccess());
        // 31: branch of an office with zwy; 32: yzf enabled, qxy disabled; 33: no channel
        assertEquals("1", EntityStore.byId("tsate_declare_config", 31L).getString("newpage"));
        assertEquals("0", EntityStore.byId("tsate_declare_config", 32L).getString("newpage"));
        assertEquals("0", EntityStore.byId("tsate_declare_config", 33L).getString("newpage"));
        // Channel row 13 must read "0" after the run, so the upgrade leaves that channel disabled.
        assertEquals("0", EntityStore.byId("tsate_declare_channel", 13L).getString("enable"));
    }
}
