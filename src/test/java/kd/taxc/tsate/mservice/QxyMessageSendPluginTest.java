/*
 * Runs the qxy channel's jobs from runs/qxy-*.json through Run.run, then checks declaration 5001,
 * record 7001 and the request saved for that record. ProviderServer is reset before every test,
 * and again in the middle of a test whose second run must not see the first run's server state.
 * Variants are built by editing the parsed file before it runs: removing entry steps the job rests
 * on, rewriting the args of steps found by key, or changing entities. Personal-tax runs call
 * QxyHandler.purchaseForTest("0025") before each run, second runs included.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.ProviderServer;
import host.Run;
import host.providers.QxyHandler;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The qxy channel's MessageSendPlugin jobs, each from its run file (runs/qxy-*.json): the job started, then
 * refreshed, after the steps it rests on (a declaration, a payment, the personal-tax account sync).
 */
class QxyMessageSendPluginTest {

    /**
     * JUnit calls this before every test, so ProviderServer starts each test holding nothing from
     * earlier ones.
     */
    @BeforeEach
    void freshServer() {
        ProviderServer.reset();
    }

    private static void run(String name) throws Exception {
        // The no-op consumer leaves the parsed file exactly as read.
        run(name, file -> { });
    }

    /** Runs the file after the change made to it. */
    private static void run(String name, Consumer<JSONObject> change) throws Exception {
        // Parses the file into a mutable JSONObject, so the change can alter entries or entities
        // before the tree is serialized and run.
        JSONObject file = JSONObject.parseObject(Files.readString(Path.of("runs/" + name + ".json")));
        change.accept(file);
        Run.run(file.toJSONString());
    }

    private static DynamicObject declare() {
        return EntityStore.byId("tctb_declare_main", 5001L);
    }

    private static String recordStatus() {
        // The tests treat "2" as the job done and "3" as the job failed.
        return EntityStore.byId("tsate_declare_record", 7001L).getString("executestatus");
    }

    /** The request saved for the record 7001 (the task of the job). */
    private static DynamicObject request() {
        // Returns the first row whose recordid is "7001", or null when the run saved none; callers
        // dereference it directly, so a missing request shows up as a NullPointerException.
        for (DynamicObject row : EntityStore.rows("tsate_declare_status_info")) {
            if ("7001".equals(row.getString("recordid"))) {
                return row;
            }
        }
        return null;
    }

    /** The args of each step of the file that runs the job (the key). */
    private static void eachStep(JSONObject file, String key, Consumer<JSONObject> change) {
        JSONArray steps = file.getJSONArray("entry");
        for (int i = 0; i < steps.size(); i++) {
            // A step's first args object carries its key; only steps with a matching key are
            // changed, and they are changed in place in the tree.
            JSONObject args = steps.getJSONObject(i).getJSONArray("args").getJSONObject(0);
            if (key.equals(args.getString("key"))) {
                change.accept(args);
            }
        }
    }

    @Test
    void directdeclare() throws Exception {
        run("qxy-directdeclare");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
        // The requestid prefix shows which qxy call the job made, here writeTaxData.
        assertTrue(request().getString("requestid").startsWith("writeTaxData-"));
        assertTrue(EntityStore.byId("tsate_declare_record", 7001L).getString("detaillog_tag").contains("91110000TEST00001"));
    }

    /** Personal income tax: the account the sync got (the product bought) declares; a rejected company's fails. */
    @Test
    void directdeclareIit() throws Exception {
        QxyHandler.purchaseForTest("0025");
        run("qxy-directdeclare-iit");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
        // A personal-tax declaration goes through send rather than writeTaxData.
        assertTrue(request().getString("requestid").startsWith("send-"));

        // The purchase is set again before the second run, whose register carries
        // authorizationcode QY109. This run expects the server to reject that code, so the
        // declaration ends declarefailed and the record ends "3".
        QxyHandler.purchaseForTest("0025");
        run("qxy-directdeclare-iit", file -> file.getJSONObject("entities").getJSONArray("tsate_declare_register")
                .getJSONObject(0).put("authorizationcode", "QY109"));
        assertEquals("declarefailed", declare().getString("declarestatus"));
        assertEquals("3", recordStatus());
    }

    @Test
    void fastpay() throws Exception {
        run("qxy-fastpay");
        assertEquals("paid", declare().getString("paystatus"));
        assertEquals("2", recordStatus());
        assertTrue(request().getString("requestid").startsWith("loadPaymentTask-"));

        // paying a paid declaration again issues no payment and leaves it paid
        ProviderServer.reset();
        // Appends a second copy of the step at index 2, so that step runs twice after a fresh
        // server. The declaration stays paid, but the record of the repeated step ends "3".
        run("qxy-fastpay", file -> file.getJSONArray("entry").add(file.getJSONArray("entry").get(2)));
        assertEquals("paid", declare().getString("paystatus"));
        assertEquals("3", recordStatus());
    }

    /**
     * Personal income tax paid after the account sync (the product bought) and the declaration; the withholding of a
     * return never declared fails.
     */
    @Test
    void fastpayIit() throws Exception {
        QxyHandler.purchaseForTest("0025");
        run("qxy-fastpay-iit");
        assertEquals("paid", declare().getString("paystatus"));
        assertEquals("2", recordStatus());
        assertTrue(request().getString("requestid").startsWith("declareWithholding-"));

        ProviderServer.reset();
        QxyHandler.purchaseForTest("0025");
        // subList(1, 3) removes entries 1 and 2 (the end index is exclusive), leaving a
        // withholding pay with no declaration before it, so the pay fails.
        run("qxy-fastpay-iit", file -> file.getJSONArray("entry").subList(1, 3).clear());
        assertEquals("payfailed", declare().getString("paystatus"));
        assertEquals("3", recordStatus());
    }

    /** The voucher of the personal income tax declared and paid is saved. */
    @Test
    void wspzIit() throws Exception {
        QxyHandler.purchaseForTest("0025");
        run("qxy-wspz-iit");
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    /** The personal income tax return the server took stays declared; one it never took is reset to editing. */
    @Test
    void tbztIit() throws Exception {
        QxyHandler.purchaseForTest("0025");
        run("qxy-tbzt-iit");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());

        ProviderServer.reset();
        QxyHandler.purchaseForTest("0025");
        // Removing entries 1 and 2 leaves no return at the server. The refresh resets the
        // declaration to editing, while the record itself still ends "2" because the refresh ran.
        run("qxy-tbzt-iit", file -> file.getJSONArray("entry").subList(1, 3).clear());
        assertEquals("editing", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
    }

    /** The company is created with the login the config holds, and the verification record it made ends done. */
    @Test
    void verify() throws Exception {
        // the refresh names the verification record the start makes, the first one made in the run
        String record = String.valueOf(EntityStore.nextId() + 1);
        // Every step keyed verify gets the predicted id, so the start and the refresh address the
        // same record.
        run("qxy-verify", file -> eachStep(file, "verify", args -> args.put("recordid", record)));
        DynamicObject register = EntityStore.rows("tsate_declare_register").get(0);
        assertEquals("qxy", register.getString("channel"));
        assertEquals("QY91110000TEST00001", register.getString("authorizationcode"));
        List<DynamicObject> records = EntityStore.rows("tsate_declare_record");
        // Exactly one record exists, the one the start created, with executetype SJYZ.
        assertEquals(1, records.size());
        assertEquals("SJYZ", records.get(0).getString("executetype"));
        assertEquals("2", records.get(0).getString("executestatus"));
    }

    @Test
    void wspz() throws Exception {
        run("qxy-wspz");
        assertTrue(request().getString("requestid").startsWith("loadWszmTask-"));
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
    }

    /** The declared return is cancelled and the undo request marked done; a return the company never declared is not. */
    @Test
    void undo() throws Exception {
        run("qxy-undo");
        assertEquals("editing", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());
        assertEquals("2", request().getString("executestatus"));

        run("qxy-undo", file -> {
            // This second run has no reset, removes the first two entries, sets the declaration to
            // declared by hand and switches the register to QY102. The undo then fails: the
            // declaration stays declared, and both the record and its request end "3".
            file.getJSONArray("entry").subList(0, 2).clear();
            JSONObject entities = file.getJSONObject("entities");
            entities.getJSONArray("tctb_declare_main").getJSONObject(0).put("declarestatus", "declared");
            entities.getJSONArray("tsate_declare_register").getJSONObject(0).put("authorizationcode", "QY102");
        });
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("3", recordStatus());
        assertEquals("3", request().getString("executestatus"));
    }

    /** The period declared stays declared; a period never declared is reset to editing and unpaid. */
    @Test
    void tbzt() throws Exception {
        run("qxy-tbzt");
        assertEquals("declared", declare().getString("declarestatus"));
        assertEquals("2", recordStatus());

        // Moves the period of every tbzt step to April 2024. This run never declares that period,
        // so the declaration is reset to editing and unpaid.
        run("qxy-tbzt", file -> eachStep(file, "tbzt", args -> {
            args.put("skssqq", "2024-04-01");
            args.put("skssqz", "2024-04-30");
        }));
        assertEquals("editing", declare().getString("declarestatus"));
        assertEquals("unpaid", declare().getString("paystatus"));
        assertEquals("2", recordStatus());
    }

    /** The opening data of the declared return: the day it was declared. */
    @Test
    void qcxz() throws Exception {
        run("qxy-qcxz");
        assertEquals("2", recordStatus());
        // The declaration date is the day the test runs, so the expected sbrq is built from
        // LocalDate.now().
        assertTrue(EntityStore.byId("tsate_declare_record", 7001L).getString("detaillog_tag")
                .contains("<sbrq>" + LocalDate.now() + "</sbrq>"));
    }

    /** The history of the declared and paid return: its date and the amount paid. */
    @Test
    void lsxz() throws Exception {
        run("qxy-lsxz");
        assertEquals("2", recordStatus());
        DynamicObject saved = EntityStore.rows("host_taxbureau_declare").get(0);
        // declaredata is JSON text keyed form#row#field; it must carry a bqybtse of 1300.00 and
        // today's sbrq.
        assertTrue(saved.getString("declaredata").contains("\"tcvat_nsrxx#1#bqybtse\":\"1300.00\""));
        assertTrue(saved.getString("declaredata").contains("\"tcvat_nsrxx#1#sbrq\":\"" + LocalDate.now() + "\""));
    }

    /** The checklist holds the VAT return due last month, not declared; a task the server never gave fails. */
    @Test
    void sbsxxz() throws Exception {
        run("qxy-sbsxxz");
        assertEquals("2", recordStatus());
        List<DynamicObject> groups = EntityStore.rows("tsate_checklist_group");
        assertEquals(1, groups.size());
        DynamicObject row = groups.get(0).getDynamicObjectCollection("checklist").get(0);
        // An sbzt of "0" marks the VAT return as not yet declared.
        assertEquals("0", row.getString("sbzt"));
        // skssqq must be the first day of last month; for a run in June 2024 that is 2024-05-01.
        // getDate is wrapped in java.sql.Date so it compares as a LocalDate.
        assertEquals(YearMonth.now().minusMonths(1).atDay(1), new java.sql.Date(row.getDate("skssqq").getTime()).toLocalDate());

        run("qxy-sbsxxz", file -> {
            JSONArray steps = file.getJSONArray("entry");
            // The second run removes the first three entries and seeds request
            // loadDeclareInfoTask-1 for record 7001, which the server never issued. The refresh
            // fails with record "3" and saves no checklist group.
            steps.subList(0, 3).clear();
            file.getJSONObject("entities").put("tsate_declare_status_info", JSONArray.parseArray(
                    "[{\"id\":9001,\"requestid\":\"loadDeclareInfoTask-1\",\"recordid\":\"7001\",\"requesttype\":\"1\","
                            + "\"executestatus\":\"1\",\"createtime\":\"2024-06-10 10:00:00\"}]"));
        });
        assertEquals("3", recordStatus());
        assertTrue(EntityStore.rows("tsate_checklist_group").isEmpty());
    }

    /** The approval card holds the VAT the company declared, monthly. */
    @Test
    void sfzhdxx() throws Exception {
        run("qxy-sfzhdxx");
        assertEquals("2", recordStatus());
        String card = EntityStore.rows("host_taxtype_card").get(0).getString("carddata");
        // The card JSON must name 增值税 as zsxmmc and carry an nsqxdm of 06.
        assertTrue(card.contains("\"zsxmmc\":\"增值税\""));
        assertTrue(card.contains("\"nsqxdm\":\"06\""));
    }
}
