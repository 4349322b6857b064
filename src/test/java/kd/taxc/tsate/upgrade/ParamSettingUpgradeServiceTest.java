/*
 * Runs the param-setting upgrade and checks the stored rows directly in SQL. Each rewritten value
 * is then read back through TsateParamSettingUtil.getValue.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

import host.Run;

class ParamSettingUpgradeServiceTest {

    @Test
    void encryptsSecretsAgainReadableThroughGetValueAndStoresEmptyTypesAsPlain() throws Exception {
        Run.run(Files.readString(Path.of("runs/upgrade-paramsetting.json")));
        // The stored values, in fid order.
        List<String> values = UpgradeRows.column("t_tsate_param_setting", "fvalue");
        // 3: empty type becomes plain; 4: already plain; 5: a null type is not selected
        assertEquals(Arrays.asList("0", "0", "0", "0", null), UpgradeRows.column("t_tsate_param_setting", "ftype"));
        // The first two rows must decrypt to these texts; null means the stored value must read
        // back unchanged.
        List<String> read = Arrays.asList("zwy-app-key", "qxy-secret-7", null, null, null);
        // Only the first four rows; the fifth, whose type is null, is checked raw below.
        for (int i = 0; i < 4; i++) {
            // Builds a row with type "0" so that getValue reads it as a real setting row would be
            // read.
            DynamicObject row = new DynamicObject("tsate_param_setting");
            row.set("value", values.get(i));
            row.set("type", "0");
            if (read.get(i) != null) {
                // The stored text no longer holds the secret, yet getValue still returns it.
                assertFalse(values.get(i).contains(read.get(i)));
                assertEquals(read.get(i), TsateParamSettingUtil.getValue(row));
            } else {
                assertEquals(values.get(i), TsateParamSettingUtil.getValue(row));
            }
        }
        // The unselected row keeps its value "1".
        assertEquals("1", values.get(4));
    }
}
