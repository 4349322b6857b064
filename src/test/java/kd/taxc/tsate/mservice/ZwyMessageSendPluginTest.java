package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import host.providers.ZwyHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/** The zwy ("KD") channel operations through MessageSendPlugin, against the zwy provider stand-in. */
class ZwyMessageSendPluginTest {

    private Map<String, Object> params;

    private ApiResult run(String job) throws Exception {
        String text = Files.readString(Path.of("runs/zwy-" + job + ".json"));
        params = JSONObject.parseObject(text).getJSONObject("entry").getJSONArray("args").getJSONObject(0);
        ZwyHandler.reset();
        return (ApiResult) Run.run(text).result;
    }

    /** The scheduled refresh of the running task (isQuery=true). */
    private void refresh() {
        Map<String, Object> p = new HashMap<>(params);
        p.put("isQuery", Boolean.TRUE);
        new MessageSendPlugin().doCustomService(p);
    }

    private static DynamicObject row(String entity, long id) {
        return EntityStore.byId(entity, id);
    }

    private static String declareStatus() {
        return row("tctb_declare_main", 5001).getString("declarestatus");
    }

    private static String recordStatus(long id) {
        return row("tsate_declare_record", id).getString("executestatus");
    }

    /** The voucher row and its attachment (the file the stand-in served) are saved. */
    private static void assertAttachment() {
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
        assertEquals(1, EntityStore.rows("bos_attachment").size());
    }

    @Test
    void directdeclare() throws Exception {
        ApiResult r = run("directdeclare");
        assertTrue(r.getSuccess());
        assertEquals("submitted", declareStatus());
        refresh();
        assertEquals("declaring", declareStatus());
        refresh();
        assertEquals("declared", declareStatus());
        assertEquals("2", recordStatus(7001));
    }

    @Test
    void directdeclareSmallScale() throws Exception {
        run("directdeclare-xgmnsr");
        refresh();
        refresh();
        assertEquals("declared", declareStatus());
        assertTrue(row("tsate_declare_record", 7001).getString("detaillog_tag").contains("<zzsxgmnsr_zb>"));
    }

    @Test
    void directdeclareWithAMissingFieldFails() throws Exception {
        ApiResult r = run("directdeclare-missing");
        assertEquals("E0006", r.getErrorCode());
        assertTrue(r.getMessage().contains("messageId"));
        assertEquals("declarefailed", declareStatus());
        assertEquals("3", recordStatus(7001));
    }

    @Test
    void directdeclareThroughTheIntegrationPlatform() throws Exception {
        run("directdeclare-isc");
        refresh();
        refresh();
        assertEquals("declared", declareStatus());
        List<DynamicObject> calls = EntityStore.rows("host_isc_tax_service");
        assertTrue(calls.stream().anyMatch(c -> "script_zwy_declare".equals(c.getString("apinumber"))));
    }

    @Test
    void fastpay() throws Exception {
        run("fastpay");
        refresh();
        assertEquals("paying", row("tctb_declare_main", 5001).getString("paystatus"));
        refresh();
        assertEquals("paid", row("tctb_declare_main", 5001).getString("paystatus"));
        assertEquals("2", recordStatus(7002));
    }

    @Test
    void verify() throws Exception {
        run("verify");
        assertEquals("3", row("tsate_declare_config", 402).getString("validatestatus"));
        refresh();
        refresh();
        assertEquals("1", row("tsate_declare_config", 402).getString("validatestatus"));
        assertEquals("2", recordStatus(7003));
    }

    @Test
    void sbjt() throws Exception {
        run("sbjt");
        assertEquals("1", recordStatus(7004));
        refresh();
        assertEquals("2", recordStatus(7004));
        assertAttachment();
    }

    @Test
    void kkjt() throws Exception {
        run("kkjt");
        refresh();
        assertEquals("2", recordStatus(7004));
        assertAttachment();
    }

    @Test
    void wspz() throws Exception {
        run("wspz");
        refresh();
        assertEquals("2", recordStatus(7005));
        assertAttachment();
    }

    @Test
    void sbbfile() throws Exception {
        run("sbbfile");
        refresh();
        assertEquals("2", recordStatus(7005));
        assertAttachment();
    }

    @Test
    void qcxz() throws Exception {
        run("qcxz");
        refresh();
        assertEquals("2", recordStatus(7006));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }

    @Test
    void lsxz() throws Exception {
        run("lsxz");
        refresh();
        assertEquals("2", recordStatus(7006));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }

    @Test
    void tbzt() throws Exception {
        run("tbzt");
        assertEquals("editing", declareStatus());
    }

    @Test
    void sfzhdxx() throws Exception {
        ApiResult r = run("sfzhdxx");
        assertTrue(r.getSuccess());
        refresh();
        refresh();
        assertEquals("2", recordStatus(7008));
        assertEquals(1, EntityStore.rows("host_taxtype_card").size());
    }

    @Test
    void sbsxxz() throws Exception {
        ApiResult r = run("sbsxxz");
        assertTrue(r.getSuccess());
        // the download runs under the SBQC monitor record it created; the refresh polls that record's task
        DynamicObject monitor = EntityStore.rows("tsate_declare_record").stream()
                .filter(d -> d.getLong("id") != 7009L).findFirst().orElseThrow();
        params.put("recordid", String.valueOf(monitor.getLong("id")));
        refresh();
        refresh();
        assertFalse(EntityStore.rows("tsate_checklist_group").isEmpty());
    }

    @Test
    void ckbgdxz() throws Exception {
        ApiResult r = run("ckbgdxz");
        assertTrue(r.getSuccess());
        // one export declaration per day of 2024-03-01..03 from the xn download
        assertEquals(3, EntityStore.rows("bdtaxr_bgd").size());
        assertEquals("CKBGDXZ", EntityStore.rows("tsate_declare_record").get(0).getString("executetype"));
        assertEquals("2", EntityStore.rows("tsate_declare_record").get(0).getString("executestatus"));
    }
}
