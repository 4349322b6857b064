/*
 * Runs the tgzh upgrade and checks the migrated number rows and the config links in SQL.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.bos.service.upgrade.UpgradeResult;

class TgzhUpgradeServiceTest {

    @Test
    void migratesNewNumbersAndLinksBlankQxyConfigs() throws Exception {
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of("runs/upgrade-tgzh.json"))).result;
        // The log must be exactly this line, so the run logged nothing else.
        assertEquals("start TgzhUpgradeService", r.getLog());
        // QXY003 was migrated before: no second row
        assertEquals(Arrays.asList("QXY003", "QXY001", "QXY002"), UpgradeRows.column("t_tsate_tgzhpz", "ftgzh"));
        // The phone numbers are in the same order as the numbers they belong to.
        assertEquals(Arrays.asList("13800000003", "13800000001", "13800000002"), UpgradeRows.column("t_tsate_tgzhpz", "ftelephone"));
        List<String> ids = UpgradeRows.column("t_tsate_tgzhpz", "fid");
        // Every row is its own master: fmasterid equals fid.
        assertEquals(ids, UpgradeRows.column("t_tsate_tgzhpz", "fmasterid"));
        // The two new rows are created by user 7.
        assertEquals(Arrays.asList("7", "7"), UpgradeRows.column("t_tsate_tgzhpz", "fcreatorid").subList(1, 3));
        // 51, 52 linked; 53 already linked, 54 not login type 7, 55 no such number
        assertEquals(Arrays.asList(ids.get(1), "9001", "9001", "0", "0"), UpgradeRows.column("t_tsate_declare_config", "ftgzh"));
    }
}
