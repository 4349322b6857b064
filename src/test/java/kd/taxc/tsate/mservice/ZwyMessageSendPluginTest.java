/*
 * Runs the zwy channel jobs from runs/zwy-*.json and checks declaration 5001, the record each job
 * uses (7001 to 7009) and the rows it saves. Every run resets ProviderServer first, so a job sees
 * only what its own file's steps build on the server. runWithout removes the steps a job rests on,
 * to show that the job then fails. Saved declaration data, voucher rows with their attachments,
 * checklist groups and export declarations are read back from EntityStore.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import host.ProviderServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/** The zwy ("KD") channel operations through MessageSendPlugin, each run file start to end, against the zwy stand-in. */
class ZwyMessageSendPluginTest {

    private static ApiResult run(String job) throws Exception {
        // The reset sits inside the helper, so two runs in one test never share server state.
        ProviderServer.reset();
        return (ApiResult) Run.run(Files.readString(Path.of("runs/zwy-" + job + ".json"))).result;
    }

    /** Runs the job's run file without the steps of the keys (the declaration or payment the job rests on). */
    private static void runWithout(String job, String... keys) throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/zwy-" + job + ".json")));
        // Removes every entry step whose first args key is one of the given keys; List.of throws
        // on a null key.
        run.getJSONArray("entry").removeIf(s -> List.of(keys).contains(((JSONObject) s).getJSONArray("args").getJSONObject(0).getString("key")));
        ProviderServer.reset();
        Run.run(run.toJSONString());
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
        // Both counts must be exactly one, so a voucher saved twice, or saved without its file,
        // fails the check.
        assertEquals(1, EntityStore.rows("bos_attachment").size());
    }

    /** What the code handed to bdtaxr saveData: the declared data of the period. */
    private static String savedData() {
        List<DynamicObject> saved = EntityStore.rows("host_taxbureau_declare");
        // Exactly one saved declaration is expected; its declaredata text is returned so callers
        // can look for keys in it.
        assertEquals(1, saved.size());
        return saved.get(0).getString("declaredata");
    }

    @Test
    void directdeclare() throws Exception {
        run("directdeclare");
        assertEquals("declared", declareStatus());
        assertEquals("2", recordStatus(7001));
    }

    @Test
    void directdeclareWithAMissingFieldFails() throws Exception {
        ApiResult r = run("directdeclare-missing");
        // A run missing messageId returns error code E0006 with a message naming the field, and
        // both the declaration and the record end failed.
        assertEquals("E0006", r.getErrorCode());
        assertTrue(r.getMessage().contains("messageId"));
        assertEquals("declarefailed", declareStatus());
        assertEquals("3", recordStatus(7001));

        // a request that cannot be read (a record id that is no number) fails instead of reporting success
        JSONObject file = JSON.parseObject(Files.readString(Path.of("runs/zwy-directdeclare-missing.json")));
        // In this file entry is a single object, not an array. messageId is filled in and recordid
        // is set to "r7001", which cannot be read as a number.
        file.getJSONObject("entry").getJSONArray("args").getJSONObject(0).fluentPut("messageId", "m1").put("recordid", "r7001");
        ProviderServer.reset();
        assertFalse(((ApiResult) Run.run(file.toJSONString()).result).getSuccess());
    }

    @Test
    void directdeclareThroughTheIntegrationPlatform() throws Exception {
        run("directdeclare-isc");
        assertEquals("declared", declareStatus());
        List<DynamicObject> calls = EntityStore.rows("host_isc_tax_service");
        // At least one recorded integration call must carry apinumber script_zwy_declare.
        assertTrue(calls.stream().anyMatch(c -> "script_zwy_declare".equals(c.getString("apinumber"))));
    }

    @Test
    void fastpay() throws Exception {
        run("fastpay");
        assertEquals("paid", row("tctb_declare_main", 5001).getString("paystatus"));
        assertEquals("2", recordStatus(7002));
    }

    @Test
    void payScreenshotAndVoucherOfAReturnTheServerDoesNotHoldFail() throws Exception {
        // Pay without its declaration fails the payment and ends record 7002 "3".
        runWithout("fastpay", "directdeclare");
        assertEquals("payfailed", row("tctb_declare_main", 5001).getString("paystatus"));
        assertEquals("3", recordStatus(7002));
        // sbjt without the declaration, and wspz without the payment, both end their records "3".
        runWithout("sbjt", "directdeclare");
        assertEquals("3", recordStatus(7004));
        runWithout("wspz", "fastpay");
        assertEquals("3", recordStatus(7005));
        // No voucher row is saved by the failed wspz.
        assertEquals(0, EntityStore.rows("tsate_sbpz_admin").size());
    }

    @Test
    void verify() throws Exception {
        run("verify");
        // The verify job sets validatestatus "1" on config 402.
        assertEquals("1", row("tsate_declare_config", 402).getString("validatestatus"));
        assertEquals("2", recordStatus(7003));
    }

    @Test
    void sbjt() throws Exception {
        run("sbjt");
        assertEquals("2", recordStatus(7004));
        assertAttachment();
    }

    @Test
    void wspz() throws Exception {
        run("wspz");
        assertEquals("2", recordStatus(7005));
        assertAttachment();
    }

    @Test
    void qcxzTakesTheDeclarationOfThePeriodBefore() throws Exception {
        run("qcxz");
        assertEquals("2", recordStatus(7006));
        // qcxz saves the data of the period before, so its bqybtse is 1100.0, against the 1300.0
        // lsxz saves for the period itself.
        assertTrue(savedData().contains("\"tcvat_nsrxx#1#bqybtse\":\"1100.0\""));
    }

    @Test
    void lsxzTakesTheDeclarationOfThePeriod() throws Exception {
        run("lsxz");
        assertEquals("2", recordStatus(7006));
        assertTrue(savedData().contains("\"tcvat_nsrxx#1#bqybtse\":\"1300.0\""));
    }

    @Test
    void tbztOfADeclarationTheServerDoesNotHold() throws Exception {
        run("tbzt");
        // The server holds no such filing, so tbzt resets the declaration to editing.
        assertEquals("editing", declareStatus());
    }

    @Test
    void sfzhdxxCardsTheTaxTypeDeclaredMonthly() throws Exception {
        run("sfzhdxx");
        assertEquals("2", recordStatus(7008));
        String card = EntityStore.rows("host_taxtype_card").get(0).getString("carddata");
        // The card text is the assertion message, so a failure prints it.
        assertTrue(card.contains("\"zsxmdm\":\"10101\"") && card.contains("\"nsqxdm\":\"06\""), card);
    }

    @Test
    void sbsxxzListsThePeriodDueWithItsLevyItems() throws Exception {
        run("sbsxxz");
        assertEquals("2", recordStatus(7009));
        DynamicObject item = EntityStore.rows("tsate_checklist_group").get(0).getDynamicObjectCollection("checklist").get(0);
        // The checklist item stores zsxm 901 and zspm 911 as ids, and its sbzt is the text
        // "false".
        assertEquals(901L, item.getLong("zsxm"));
        assertEquals(911L, item.getLong("zspm"));
        assertEquals("false", item.getString("sbzt"));
    }

    @Test
    void ckbgdxz() throws Exception {
        ApiResult r = run("ckbgdxz");
        assertTrue(r.getSuccess());
        // one export declaration per day of 2024-03-01..03 from the xn download
        assertEquals(3, EntityStore.rows("bdtaxr_bgd").size());
        // The first record is the CKBGDXZ job, and it ends "2".
        assertEquals("CKBGDXZ", EntityStore.rows("tsate_declare_record").get(0).getString("executetype"));
        assertEquals("2", EntityStore.rows("tsate_declare_record").get(0).getString("executestatus"));
    }
}
