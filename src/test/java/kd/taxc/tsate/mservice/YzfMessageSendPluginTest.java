/*
 * Runs each yzf operation of MessageSendPlugin from its runs/yzf-*.json file and checks the entity
 * rows it leaves behind. These are declaration and payment states on tctb_declare_main, status "2"
 * on the tsate_declare_record the file names by id, and saved data, cards, certificates or
 * registrations. Provider state is reset before every test, and two tests reset it again before a
 * second, edited run of the same file. The run helper casts the run's result to ApiResult. The row
 * helper asserts that an entity holds exactly one row, so a duplicate save fails before any field
 * is read.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import host.ProviderServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/** The yzf channel operations through MessageSendPlugin, each run file start to end (runs/yzf-*.json), against the yzf stand-in. */
class YzfMessageSendPluginTest {

    /**
     * Clearing the provider keeps returns declared or paid by one test from being found by the
     * next, which would change its results.
     */
    @BeforeEach
    void clearProvider() {
        ProviderServer.reset();
    }

    private static ApiResult run(String name) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/yzf-" + name + ".json"))).result;
    }

    /**
     * The entity name is the assertion message, so a count failure says which entity had zero or
     * several rows.
     */
    private static DynamicObject row(String entity) {
        List<DynamicObject> rows = EntityStore.rows(entity);
        assertEquals(1, rows.size(), entity);
        return rows.get(0);
    }

    @Test
    void directdeclareMarksDeclared() throws Exception {
        run("directdeclare");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals("QY91440300YZF000001A", row("tsate_declare_register").getString("authorizationcode"));
        // The amount is read from the record's detail log, where it is rendered with one decimal
        // place.
        assertTrue(row("tsate_declare_record").getString("detaillog_tag").contains("<ynse>1300.0</ynse>"));

        // declaring the declared return again finds it done and does not file it twice
        ProviderServer.reset();
        JSONObject file = JSON.parseObject(Files.readString(Path.of("runs/yzf-directdeclare.json")));
        // Appending a copy of the first entry makes the same declaration run twice in one run; a
        // single <sblx> in the log shows the second pass did not file again.
        file.getJSONArray("entry").add(file.getJSONArray("entry").get(0));
        Run.run(file.toJSONString());
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        String log = row("tsate_declare_record").getString("detaillog_tag");
        assertEquals(log.indexOf("<sblx>"), log.lastIndexOf("<sblx>"));
    }

    @Test
    void fastpayMarksPaid() throws Exception {
        run("fastpay");
        DynamicObject declare = row("tctb_declare_main");
        assertEquals("paid", declare.getString("paystatus"));
        assertEquals("1", declare.getString("paytype"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
    }

    /** Sales with no tax payable: the declaration fails asking 510012, the settings are sent, the next one is declared. */
    @Test
    void qzsbLetsTheForcedDeclarationThrough() throws Exception {
        run("qzsb");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7000L).getString("executestatus"));
        // The popup row keeps the dialog raised by the first, refused declaration, while the
        // declare record is still expected to end with status "2".
        assertTrue(row("tsate_declare_popup").getString("dialog_tag").contains("510012"));
    }

    @Test
    void lsxzSavesTheDeclaredHistory() throws Exception {
        run("lsxz");
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        // declaredata is checked as text, so only the presence of this one key and value is
        // proven.
        assertTrue(row("host_taxbureau_declare").getString("declaredata").contains("\"tcvat_ybnsr_zb#1#xse\":\"10000.0\""));
    }

    /**
     * Property and land-use tax of both half years declared (tax-source form), then the property tax (taxtype 7) of a
     * half year in area 11: history and opening data ask its own form, the period shifted, and save the property tax
     * declared for it.
     */
    @Test
    void fcsHistoryAndOpeningDataAskTheTaxOfTheType() throws Exception {
        run("fcs-lsxz-qcxz");
        assertEquals("2", EntityStore.byId("tsate_declare_record", 8195L).getString("executestatus"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 8198L).getString("executestatus"));
        List<DynamicObject> saved = EntityStore.rows("host_taxbureau_declare");
        // The saved rows are expected in this order, 1800.0 then 2100.0, one per declare record
        // run.
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).getString("declaredata").contains("\"tcret_ccxws_zb_hb#1#ynse\":\"1800.0\""));
        assertTrue(saved.get(1).getString("declaredata").contains("\"tcret_ccxws_zb_hb#1#ynse\":\"2100.0\""));
    }

    @Test
    void qcxzSavesTheOpeningData() throws Exception {
        run("qcxz");
        // The status row must carry requesttype "6" for this operation.
        assertEquals("6", row("tsate_declare_status_info").getString("requesttype"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        assertTrue(row("host_taxbureau_declare").getString("declaredata").contains("\"tcvat_ybnsr_zb#1#xse\":\"10000.0\""));
    }

    @Test
    void sbsxxzSavesTheDeclarationItems() throws Exception {
        run("sbsxxz");
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        // the VAT form declared in the run, declared for the period
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        assertEquals("1", item.getString("sbzt"));
    }

    @Test
    void jkjgxxSavesThePayments() throws Exception {
        run("jkjgxx");
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        // compareTo ignores scale, so 1300 matches a stored 1300.00, which equals would reject.
        assertEquals(0, new BigDecimal("1300").compareTo(item.getBigDecimal("sjje")));

        // without a chosen period the download takes last month's: last month declared and paid
        ProviderServer.reset();
        // The fixed March 2024 dates become last month's first and last day, so the payments set
        // up in the file fall in the period the download takes by default.
        JSONObject file = JSON.parseObject(Files.readString(Path.of("runs/yzf-jkjgxx.json"))
                .replace("2024-03-01", "${month:-1}").replace("2024-03-31", "${monthend:-1}"));
        for (Object step : file.getJSONArray("entry")) {
            JSONObject args = ((JSONObject) step).getJSONArray("args").getJSONObject(0);
            // Only the jkjgxx step loses its period arguments; the other steps keep their dates,
            // now last month's.
            if ("jkjgxx".equals(args.getString("key"))) {
                args.remove("skssqq");
                args.remove("skssqz");
            }
        }
        Run.run(file.toJSONString());
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
    }

    @Test
    void undoResetsTheDeclaration() throws Exception {
        run("undo");
        DynamicObject declare = row("tctb_declare_main");
        // Undo is expected to set the declaration back to editing and unpaid together, and to
        // record a cancellation for sbbid 9001.
        assertEquals("editing", declare.getString("declarestatus"));
        assertEquals("unpaid", declare.getString("paystatus"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        assertEquals(9001L, row("host_deferpay_cancel").getLong("sbbid"));
    }

    @Test
    void sfzhdxxCardsTheDeclaredTaxType() throws Exception {
        run("sfzhdxx");
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        assertTrue(row("host_taxtype_card").getString("carddata").contains("\"zsxmdm\":\"10101\""));
        // The card must carry both the tax item code and the taxpayer number from the run file.
        assertTrue(row("host_taxtype_card").getString("carddata").contains("\"nsrsbh\":\"91440300YZF0000010A\""));
    }

    @Test
    void sfzhdxxGoesThroughTheIntegrationServiceWhenSwitchedOn() throws Exception {
        ApiResult r = run("sfzhdxx-isc");
        assertEquals("4", r.getErrorCode());
        // With the switch on, the calls go through host_isc_tax_service: four calls are recorded,
        // and the first uses script_yzf_add.
        assertEquals(4, EntityStore.rows("host_isc_tax_service").size());
        assertEquals("script_yzf_add", EntityStore.rows("host_isc_tax_service").get(0).getString("apinumber"));
    }

    // verify: company added when not registered, modified when registered

    @Test
    void verifyAddsTheCompany() throws Exception {
        ApiResult r = run("verify-add");
        assertEquals("4", r.getErrorCode());
        // The returned data is the registration code, which must equal the authorizationcode saved
        // in the single register row.
        assertEquals("QY91440300YZF000004A", r.getData());
        assertEquals("QY91440300YZF000004A", row("tsate_declare_register").getString("authorizationcode"));
    }

    @Test
    void verifyModifiesARegisteredCompany() throws Exception {
        ApiResult r = run("verify-modify");
        assertEquals("4", r.getErrorCode());
        // the registration the first verify added kept, no second one added
        assertEquals("QY91440300YZF000004A", row("tsate_declare_register").getString("authorizationcode"));
    }

    @Test
    void wspzSavesTheCertificate() throws Exception {
        ApiResult r = run("wspz");
        assertEquals("4", r.getErrorCode());
        // The certificate link is a file path built from the registration code and a date, and one
        // tsate_sbpz_admin row is saved for it.
        assertTrue(String.valueOf(r.getData()).contains("/files/yzf-QY91440300YZF000005A-2024-3-1.pdf"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus"));
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }
}
