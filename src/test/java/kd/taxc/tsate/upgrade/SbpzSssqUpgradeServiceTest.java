package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Run;
import kd.bos.service.upgrade.UpgradeResult;

class SbpzSssqUpgradeServiceTest {

    private static final String RUN = "runs/upgrade-sbpzsssq.json";

    @Test
    void setsTheMonthOfSbqjAndThePreviousMonthForCloudccDownloads() throws Exception {
        // The upgrade reports success.
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of(RUN))).result;
        assertTrue(r.isSuccess());
        // 1: cloudcc download; 2: zwy download; 3: uploaded; 4: org without channel; 5: already set; 6: no sbqj
        assertEquals(Arrays.asList("2024-02-01 00:00:00", "2024-05-01 00:00:00", "2024-04-01 00:00:00", null, "2024-01-01 00:00:00", null),
                UpgradeRows.column("t_tsate_sbpz_admin", "to_char(fskssqq, 'yyyy-MM-dd HH24:mi:ss')"));
        // Each end is that month's last day, 2024-02-29 in the leap year 2024.
        assertEquals(Arrays.asList("2024-02-29 00:00:00", "2024-05-31 00:00:00", "2024-04-30 00:00:00", null, "2024-03-31 00:00:00", null),
                UpgradeRows.column("t_tsate_sbpz_admin", "to_char(fskssqz, 'yyyy-MM-dd HH24:mi:ss')"));
    }

    @Test
    void reportsAFailureAsNotSuccessful() throws Exception {
        // Gives the first channel a tax-office id that is not a number, so the upgrade fails with
        // NumberFormatException.
        JSONObject file = JSONObject.parseObject(Files.readString(Path.of(RUN)));
        JSONArray channels = file.getJSONObject("entities").getJSONArray("tsate_declare_channel");
        channels.getJSONObject(0).put("taxorgancopy", JSONArray.parse("[{\"fbasedataid\":\"office-a\"}]"));
        UpgradeResult r = (UpgradeResult) Run.run(file.toJSONString()).result;
        assertFalse(r.isSuccess());
        assertTrue(r.getLog().contains("NumberFormatException"));
        // After the failure no row has a period except row 5, which already had one; the cast
        // compares dates only.
        assertEquals(Arrays.asList(null, null, null, null, "2024-01-01", null),
                UpgradeRows.column("t_tsate_sbpz_admin", "cast(fskssqq as date)"));
    }
}
