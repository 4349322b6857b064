package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Run;

class ParamSettingUpgradeServiceTest {

    @Test
    void storesEncryptedValuesDecryptedAndEmptyTypesAsPlain() throws Exception {
        Run.run(Files.readString(Path.of("runs/upgrade-paramsetting.json")));
        assertEquals(Arrays.asList("zwy-app-key", "qxy-secret-7"),
                UpgradeRows.column("t_tsate_param_setting", "fvalue").subList(0, 2));
        // 3: empty type becomes plain; 4: already plain; 5: a null type is not selected
        assertEquals(Arrays.asList("0", "0", "0", "0", null), UpgradeRows.column("t_tsate_param_setting", "ftype"));
        assertEquals("1", UpgradeRows.column("t_tsate_param_setting", "fvalue").get(4));
    }
}
