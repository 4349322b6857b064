package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

/** The qxy channel's MessageSendPlugin jobs, each from its run file (runs/qxy-*.json). */
class QxyMessageSendPluginTest {

    private static void run(String name) throws Exception {
        Run.run(Files.readString(Path.of("runs/" + name + ".json")));
    }

    private static DynamicObject declare() {
        return EntityStore.byId("tctb_declare_main", 5001L);
    }

    private static String recordStatus() {
        return EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus");
    }

    /** The request id saved for the record 7001 (the started task). */
    private static String taskOf() {
        for (DynamicObject row : EntityStore.rows("tsate_declare_status_info")) {
            if ("7001".equals(row.getString("recordid"))) {
                return row.getString("requestid");
            }
        }
        return null;
    }

    @Test
    void directdeclare() throws Exception {
        run("qxy-directdeclare");
        assertEquals("declaring", declare().getString("declarestatus"));
        assertTrue(taskOf().startsWith("writeTaxData-"));
        assertTrue(EntityStore.byId("tsate_declare_record", 7001L).getString("detaillog_tag").contains("91110000TEST00001"));
    }

    @Test
    void directdeclareRefresh() throws Exception {
        run("qxy-directdeclare-refresh");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
    }

    @Test
    void directdeclareIit() throws Exception {
        run("qxy-directdeclare-iit");
        assertEquals("declaring", declare().getString("declarestatus"));
        assertTrue(taskOf().startsWith("send-"));
    }

    @Test
    void directdeclareIitRefresh() throws Exception {
        run("qxy-directdeclare-iit-refresh");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
    }

    @Test
    void fastpay() throws Exception {
        run("qxy-fastpay");
        assertEquals("paying", declare().getString("paystatus"));
        assertTrue(taskOf().startsWith("loadPaymentTask-"));
    }

    @Test
    void fastpayRefresh() throws Exception {
        run("qxy-fastpay-refresh");
        assertEquals("paid", declare().getString("paystatus"));
        assertEquals("2", recordStatus());
    }

    @Test
    void verify() throws Exception {
        run("qxy-verify");
        DynamicObject register = EntityStore.rows("tsate_declare_register").get(0);
        assertEquals("qxy", register.getString("channel"));
        assertFalse(register.getString("authorizationcode").isEmpty());
        assertEquals(1, EntityStore.rows("tsate_declare_status_info").size());
        assertTrue(EntityStore.rows("tsate_declare_status_info").get(0).getString("requestid").startsWith("createInfo-"));
    }

    @Test
    void verifyRefresh() throws Exception {
        run("qxy-verify-refresh");
        assertEquals("2", recordStatus());
    }

    @Test
    void wspz() throws Exception {
        run("qxy-wspz");
        assertTrue(taskOf().startsWith("loadWszmTask-"));
        assertEquals("1", recordStatus());
    }

    @Test
    void wspzRefresh() throws Exception {
        run("qxy-wspz-refresh");
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    @Test
    void sbbfile() throws Exception {
        run("qxy-sbbfile");
        assertTrue(taskOf().startsWith("loadWqPdfTask-"));
    }

    @Test
    void sbbfileRefresh() throws Exception {
        run("qxy-sbbfile-refresh");
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    @Test
    void undo() throws Exception {
        run("qxy-undo");
        assertTrue(taskOf().startsWith("loadCancelDeclareTask-"));
    }

    @Test
    void undoRefresh() throws Exception {
        run("qxy-undo-refresh");
        assertEquals("editing", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
    }

    @Test
    void tbzt() throws Exception {
        run("qxy-tbzt");
        assertTrue(taskOf().startsWith("loadDeclareInfoTask-"));
    }

    /** Steps: declare (record 7002), tbzt, its refresh; the provider reports the period declared. */
    @Test
    void tbztRefresh() throws Exception {
        run("qxy-tbzt-refresh");
        assertEquals("2", recordStatus());
    }

    @Test
    void qcxz() throws Exception {
        run("qxy-qcxz");
        assertTrue(taskOf().startsWith("loadInitDataTask-"));
    }

    @Test
    void qcxzRefresh() throws Exception {
        run("qxy-qcxz-refresh");
        assertEquals("2", taskStatus());
    }

    @Test
    void lsxz() throws Exception {
        run("qxy-lsxz");
        assertTrue(taskOf().startsWith("loadWqPdfTask-"));
    }

    @Test
    void lsxzRefresh() throws Exception {
        run("qxy-lsxz-refresh");
        assertEquals("2", recordStatus());
    }

    @Test
    void sbsxxz() throws Exception {
        run("qxy-sbsxxz");
        // the download makes its own record and keeps the task under it
        assertEquals(1, EntityStore.rows("tsate_declare_status_info").size());
        assertTrue(EntityStore.rows("tsate_declare_status_info").get(0).getString("requestid").startsWith("loadDeclareInfoTask-"));
    }

    @Test
    void sbsxxzRefresh() throws Exception {
        run("qxy-sbsxxz-refresh");
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_checklist_group").size());
    }

    @Test
    void sfzhdxx() throws Exception {
        run("qxy-sfzhdxx");
        assertTrue(taskOf().startsWith("loadOrgTaxInfoTask-"));
    }

    @Test
    void sfzhdxxRefresh() throws Exception {
        run("qxy-sfzhdxx-refresh");
        assertEquals("2", recordStatus());
    }

    private static String taskStatus() {
        return EntityStore.rows("tsate_declare_status_info").get(0).getString("executestatus");
    }
}
