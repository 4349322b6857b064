package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.providers.YzfHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequestHelper;

/** The yzf channel operations through MessageSendPlugin, each from its run file (runs/yzf-*.json), against the yzf provider stand-in. */
class YzfMessageSendPluginTest {

    @BeforeEach
    void clearProvider() {
        YzfHandler.clear();
    }

    private static ApiResult run(String name) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/yzf-" + name + ".json"))).result;
    }

    private static DynamicObject row(String entity) {
        List<DynamicObject> rows = EntityStore.rows(entity);
        assertEquals(1, rows.size(), entity);
        return rows.get(0);
    }

    // directdeclare: declare, and re-declare on refresh while still declaring

    @Test
    void directdeclareMarksDeclared() throws Exception {
        ApiResult r = run("directdeclare");
        // the returned result is the status query before the declaration: task not started
        assertEquals("1", r.getErrorCode());
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals("QY91440300YZF000001A", row("tsate_declare_register").getString("authorizationcode"));
        assertTrue(row("tsate_declare_record").getString("detaillog_tag").contains("<ynse>1300.0</ynse>"));
    }

    @Test
    void directdeclareSmallScale() throws Exception {
        run("directdeclare-xgmnsr");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertTrue(row("tsate_declare_record").getString("detaillog_tag").contains("<sblx>zzsxgmnsr</sblx>"));
    }

    @Test
    void directdeclareRefreshRedeclaresASubmittedDeclarationWithoutTask() throws Exception {
        run("directdeclare-refresh");
        assertEquals("declared", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
    }

    // fastpay, and its refresh

    @Test
    void fastpayMarksPaid() throws Exception {
        run("fastpay");
        DynamicObject declare = row("tctb_declare_main");
        assertEquals("paid", declare.getString("paystatus"));
        assertEquals("1", declare.getString("paytype"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void fastpayRefreshReadsThePaymentDone() throws Exception {
        run("fastpay");
        ApiResult r = run("fastpay-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("paid", row("tctb_declare_main").getString("paystatus"));
    }

    @Test
    void fastpayRefreshWithoutPaymentLeavesTheDeclaration() throws Exception {
        ApiResult r = run("fastpay-refresh");
        assertEquals("1", r.getErrorCode());
        assertEquals("unpaid", row("tctb_declare_main").getString("paystatus"));
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    // addSbQzsbBean (forced declaration settings)

    @Test
    void qzsbSendsTheSettings() throws Exception {
        ApiResult r = run("qzsb");
        assertEquals("4", r.getErrorCode());
        assertEquals("1 setting(s) saved", r.getMessage());
    }

    // lsxz (history data), and its refresh

    @Test
    void lsxzStartsTheCollection() throws Exception {
        ApiResult r = run("lsxz");
        assertEquals("4", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void lsxzRefreshWaitsThenSavesTheHistory() throws Exception {
        run("lsxz");
        run("lsxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("lsxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }

    @Test
    void fcscztdsysTaxtypeIsTheDeclaredTaxCodeOnTheHistoryPathToo() {
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setBusinessType("fcscztdsys");
        vo.setParams(new HashMap<>(Map.of("taxtype", DeclareTaxType.FCS.getBaseTaxCode())));
        assertEquals("fcs", YzfRequestHelper.dealSpecialTaxtype(vo));
    }

    // qcxz (opening data), and its refresh

    @Test
    void qcxzStartsTheTaskAndKeepsItsId() throws Exception {
        ApiResult r = run("qcxz");
        assertEquals("4", r.getErrorCode());
        DynamicObject info = row("tsate_declare_status_info");
        assertEquals("5001", info.getString("requestid"));
        assertEquals("6", info.getString("requesttype"));
    }

    @Test
    void qcxzRefreshWaitsThenSavesTheOpeningData() throws Exception {
        run("qcxz");
        run("qcxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("qcxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }

    // sbsxxz and JKJGXX, and their refresh

    @Test
    void sbsxxzRefreshWaitsThenSavesTheDeclarationItems() throws Exception {
        assertTrue(run("sbsxxz").getSuccess());
        run("sbsxxz-refresh");
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
        run("sbsxxz-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        // no declaration was sent for the period: VAT not declared, nothing paid
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        assertEquals("0", item.getString("sbzt"));
        assertEquals(0, BigDecimal.ZERO.compareTo(item.getBigDecimal("ybtse")));
    }

    @Test
    void jkjgxxRefreshSavesThePayments() throws Exception {
        run("fastpay");
        assertTrue(run("jkjgxx").getSuccess());
        run("jkjgxx-refresh");
        run("jkjgxx-refresh");
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        DynamicObject item = row("tsate_checklist_group").getDynamicObjectCollection("checklist").get(0);
        assertEquals(0, new BigDecimal("1300").compareTo(item.getBigDecimal("sjje")));
    }

    @Test
    void jkjgxxRefreshWithoutStartedTaskFails() throws Exception {
        run("jkjgxx-refresh");
        assertEquals("3", row("tsate_declare_record").getString("executestatus"));
    }

    // undo, and its refresh

    @Test
    void undoResetsTheDeclaration() throws Exception {
        run("undo");
        DynamicObject declare = row("tctb_declare_main");
        assertEquals("editing", declare.getString("declarestatus"));
        assertEquals("unpaid", declare.getString("paystatus"));
        // cancelDeclare runs only when the status query itself answers done
        assertEquals(0, EntityStore.rows("host_deferpay_cancel").size());
    }

    @Test
    void undoRefreshReadsTheUndoDone() throws Exception {
        run("undo");
        ApiResult r = run("undo-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("editing", row("tctb_declare_main").getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertEquals(9001L, row("host_deferpay_cancel").getLong("sbbid"));
    }

    // sfzhdxx (tax type verification), its refresh, and the ISC route

    @Test
    void sfzhdxxStartsTheTask() throws Exception {
        ApiResult r = run("sfzhdxx");
        assertEquals("4", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void sfzhdxxRefreshSavesTheVerification() throws Exception {
        run("sfzhdxx");
        ApiResult r = run("sfzhdxx-refresh");
        assertEquals("4", r.getErrorCode());
        assertEquals("2", row("tsate_declare_record").getString("executestatus"));
        assertTrue(row("host_taxtype_card").getString("carddata").contains("10104"));
        assertTrue(row("host_taxtype_card").getString("carddata").contains("\"nsrsbh\":\"91440300YZF0000010A\""));
    }

    @Test
    void sfzhdxxGoesThroughTheIntegrationServiceWhenSwitchedOn() throws Exception {
        ApiResult r = run("sfzhdxx-isc");
        assertEquals("4", r.getErrorCode());
        assertEquals(4, EntityStore.rows("host_isc_tax_service").size());
        assertEquals("script_yzf_add", EntityStore.rows("host_isc_tax_service").get(0).getString("apinumber"));
    }

    // verify: company added when not registered, modified when registered

    @Test
    void verifyAddsTheCompany() throws Exception {
        ApiResult r = run("verify-add");
        assertEquals("4", r.getErrorCode());
        assertEquals("QY91440300YZF000004A", r.getData());
        assertEquals("QY91440300YZF000004A", row("tsate_declare_register").getString("authorizationcode"));
    }

    @Test
    void verifyModifiesARegisteredCompany() throws Exception {
        ApiResult r = run("verify-modify");
        assertEquals("4", r.getErrorCode());
        assertEquals("company modified", r.getMessage());
        assertEquals(401L, row("tsate_declare_register").getLong("id"));
    }

    // wspz / sbbfile: certificate task, then the refresh that saves the files

    @Test
    void wspzStartsTheCertificateTask() throws Exception {
        ApiResult r = run("wspz");
        assertEquals("2", r.getErrorCode());
        assertEquals("1", row("tsate_declare_record").getString("executestatus"));
    }

    @Test
    void wspzRefreshSavesTheCertificate() throws Exception {
        run("wspz");
        ApiResult r = run("wspz-refresh");
        assertEquals("4", r.getErrorCode());
        assertTrue(String.valueOf(r.getData()).contains("/files/yzf-QY91440300YZF000005A-2024-3-1.pdf"));
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    @Test
    void sbbfileRefreshSavesTheDeclarationFile() throws Exception {
        assertEquals("2", run("sbbfile").getErrorCode());
        ApiResult r = run("sbbfile-refresh");
        assertEquals("4", r.getErrorCode());
        assertTrue(String.valueOf(r.getData()).contains("-2024-3-2.pdf"));
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }
}
