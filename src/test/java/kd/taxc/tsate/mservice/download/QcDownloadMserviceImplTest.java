package kd.taxc.tsate.mservice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

class QcDownloadMserviceImplTest {

    @Test
    void downloadQc() throws Exception {
        Map<?, ?> result = (Map<?, ?>) Run.run(Files.readString(Path.of("runs/ms-qc-download.json"))).result;
        assertEquals(Boolean.TRUE, result.get("success"));
        Object recordId = ((Map<?, ?>) result.get("data")).get("taskRecordId");
        DynamicObject record = EntityStore.byId("tsate_declare_record", recordId);
        assertEquals("QCXZ", record.getString("executetype"));
        assertEquals("zwy", record.getString("channel"));
        assertEquals("zzsybnsr", record.getString("type"));
        assertEquals("manual", record.getString("eventtrigger"));
        // the month before the current one, as whole month
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(first.toString(), day.format(record.getDate("skssqq")));
        assertEquals(first.withDayOfMonth(first.lengthOfMonth()).toString(), day.format(record.getDate("skssqz")));
        // the qcxz job ran on the record: it is no longer only created (processing) or it carries the job's log
        assertTrue(!"1".equals(record.getString("executestatus")) || record.getString("detaillog") != null);
    }

    @Test
    void withoutLoginConfigNoRecordIsCreated() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-qc-download.json")));
        run.getJSONObject("entities").remove("tsate_declare_config");
        Map<?, ?> result = (Map<?, ?>) Run.run(run.toJSONString()).result;
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("Org A：组织未配置企业税的税局登录配置。", result.get("message"));
        assertTrue(EntityStore.rows("tsate_declare_record").isEmpty());
        assertNull(result.get("data"));
    }
}
