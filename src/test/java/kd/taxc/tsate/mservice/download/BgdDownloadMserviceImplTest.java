/*
 * Runs the customs declaration download and the mode query from runs/ms-bgd-*.json, then checks
 * the result map and the bdtaxr_bgd and tsate_declare_record rows. Two tests edit the parsed run
 * file before running it: one swaps the entry for a download of named numbers, and one disables
 * the org's customs login.
 */
package kd.taxc.tsate.mservice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

class BgdDownloadMserviceImplTest {

    @Test
    void downloadBgdByDate() throws Exception {
        Map<?, ?> result = (Map<?, ?>) Run.run(Files.readString(Path.of("runs/ms-bgd-download.json"))).result;
        assertEquals(Boolean.TRUE, result.get("success"));
        // 2024-01-01..2024-04-15 by declaration date: 106 declarations of the org's customs account, pages of 100 and 6
        List<DynamicObject> bgds = EntityStore.rows("bdtaxr_bgd");
        assertEquals(106, bgds.size());
        Set<String> nos = bgds.stream().map(o -> o.getString("cusciqno")).collect(Collectors.toSet());
        assertTrue(nos.contains("XNapp-101-20240101") && nos.contains("XNapp-101-20240415"));
        DynamicObject last = bgds.stream().filter(o -> "XNapp-101-20240415".equals(o.getString("cusciqno"))).findFirst().get();
        assertEquals(101L, last.getLong("org"));
        // cusciqno holds the XN-prefixed number, while the stored bgddata JSON keeps the
        // E-prefixed entryId of the same declaration.
        assertEquals("Eapp-101-20240415", JSONObject.parseObject(last.getString("bgddata")).getString("entryId"));
        DynamicObject record = EntityStore.rows("tsate_declare_record").get(0);
        assertEquals("CKBGDXZ", record.getString("executetype"));
        assertEquals("2", record.getString("executestatus"));
    }

    @Test
    void everyRequestedNumberIsDownloaded() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-bgd-download.json")));
        // The replaced entry calls the task message consumer directly with a download of two
        // numbers. The saved set must equal exactly those two, so nothing from the file's date
        // range is fetched as well.
        run.put("entry", JSONObject.parseArray("[{\"class\": \"kd.taxc.tsate.business.msg.TsateTaskMsgConsumer\","
                + " \"method\": \"consume\", \"args\": [{\"$class\": \"kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg\","
                + " \"action\": \"download\", \"orgId\": 101, \"bgdNos\": [\"Eapp-101-20240102\", \"Eapp-101-20240103\"]}]}]"));
        Run.run(run.toJSONString());
        Set<String> nos = EntityStore.rows("bdtaxr_bgd").stream().map(o -> o.getString("cusciqno")).collect(Collectors.toSet());
        assertEquals(Set.of("XNapp-101-20240102", "XNapp-101-20240103"), nos);
    }

    @Test
    void noEnabledCustomsLoginFailsWithTheOrgName() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-bgd-download.json")));
        // Disabling the first customs login row makes the download fail before any bgd row or
        // declare record is written. The failure message must start with the org's name and a
        // full-width colon.
        run.getJSONObject("entities").getJSONArray("tsate_ckts_hg").getJSONObject(0).put("enable", "0");
        Map<?, ?> result = (Map<?, ?>) Run.run(run.toJSONString()).result;
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(String.valueOf(result.get("message")).startsWith("Org A："));
        assertTrue(EntityStore.rows("bdtaxr_bgd").isEmpty());
        assertTrue(EntityStore.rows("tsate_declare_record").isEmpty());
    }

    @Test
    void getBgdMode() throws Exception {
        Map<?, ?> result = (Map<?, ?>) Run.run(Files.readString(Path.of("runs/ms-bgd-mode.json"))).result;
        assertEquals(Boolean.TRUE, result.get("success"));
        // The mode comes back as the string "2" in data, not as a number.
        assertEquals("2", result.get("data"));
    }
}
