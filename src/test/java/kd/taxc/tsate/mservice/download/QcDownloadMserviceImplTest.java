/*
 * Runs the opening-data download described in runs/ms-qc-download.json and checks the last
 * tsate_declare_record row and the parameters the provider saved. ProviderServer.reset is called
 * first, so the first host_taxbureau_declare row comes from this run. The expected period is
 * computed from LocalDate.now, so it moves with the day the test runs. Run in March, for example,
 * skssqq is the first of February and skssqz is its last day, the 28th or 29th.
 */
package kd.taxc.tsate.mservice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.ProviderServer;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

class QcDownloadMserviceImplTest {

    /** Declares the month before last, downloads last month's opening data, then refreshes the download's record. */
    @Test
    void downloadQc() throws Exception {
        ProviderServer.reset();
        Run.run(Files.readString(Path.of("runs/ms-qc-download.json")));
        List<DynamicObject> records = EntityStore.rows("tsate_declare_record");
        // The last row is taken because the declaration step runs first and writes its own record
        // before the download's.
        DynamicObject record = records.get(records.size() - 1);
        assertEquals("QCXZ", record.getString("executetype"));
        assertEquals("zwy", record.getString("channel"));
        assertEquals("manual", record.getString("eventtrigger"));
        // the month before the current one, as whole month
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(first.toString(), day.format(record.getDate("skssqq")));
        assertEquals(first.withDayOfMonth(first.lengthOfMonth()).toString(), day.format(record.getDate("skssqz")));
        assertEquals("2", record.getString("executestatus"));
        // The params text is searched for the exact fastjson rendering of bqybtse, a quoted
        // "1100.0", so a change in number formatting fails the test.
        String saved = EntityStore.rows("host_taxbureau_declare").get(0).getString("params");
        assertTrue(saved.contains("\"bqybtse\":\"1100.0\""), saved);
    }

    @Test
    void withoutLoginConfigNoRecordIsCreated() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-qc-download.json")));
        run.getJSONObject("entities").remove("tsate_declare_config");
        run.getJSONObject("entities").remove("tsate_declare_record");
        // Keeps only the fourth element of the entry array, so the download call runs on its own,
        // with no login config and no existing records.
        run.put("entry", run.getJSONArray("entry").get(3));
        Map<?, ?> result = (Map<?, ?>) Run.run(run.toJSONString()).result;
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("Org A：组织未配置企业税的税局登录配置。", result.get("message"));
        assertTrue(EntityStore.rows("tsate_declare_record").isEmpty());
        // A failed call carries no data value at all.
        assertNull(result.get("data"));
    }
}
