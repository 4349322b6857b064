/*
 * Runs the declare-config numbering upgrade and checks both tables by column.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.bos.service.upgrade.UpgradeResult;

class QydlDeclareConfigNumberUpdateServiceTest {

    @Test
    void numbersBlankConfigsAndCopiesTheNumbersIntoTheirGroup() throws Exception {
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of("runs/upgrade-qydldeclareconfignumber.json"))).result;
        assertTrue(r.isSuccess());
        // Blank configs get consecutive TDC numbers, and existing QYPZ numbers stay.
        assertEquals(Arrays.asList("TDC000001", "TDC000002", "QYPZ-0007", "QYPZ-0008"),
                UpgradeRows.column("t_tsate_declare_config", "fbillno"));
        // 44 is in another group: its blank number stays
        assertEquals(Arrays.asList("TDC000001", "TDC000002", "QYPZ-0007", null),
                UpgradeRows.column("t_tsate_declare_conf_all", "fnumber"));
    }
}
