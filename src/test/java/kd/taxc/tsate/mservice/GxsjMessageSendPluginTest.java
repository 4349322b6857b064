/*
 * Runs the gxsj channel jobs end to end and checks what each run leaves behind. Each test either
 * reads a JSON run file from runs/ and passes its text to Run.run, or first edits the parsed
 * fastjson tree and runs the serialized edit. It then checks the rows in EntityStore and the tasks
 * the bureau holds in the gxsj_task table, read over the Sql connection. The helpers fix the ids
 * the run files use, declaration 5001 and record 9001, so the files and these helpers must agree
 * on them.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import host.Sql;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;

/** The gxsj channel operations through MessageSendPlugin, each run file start and refresh, against the gxsj stand-in. */
class GxsjMessageSendPluginTest {

    /**
     * Reads runs/gxsj-<job>.json and casts the run's result to ApiResult. A missing file throws
     * from Files.readString, and a result of another type fails the cast.
     */
    private static ApiResult run(String job) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/gxsj-" + job + ".json"))).result;
    }

    /**
     * The declaration every gxsj run file is expected to hold as tctb_declare_main 5001.
     */
    private static DynamicObject declaration() {
        return EntityStore.byId("tctb_declare_main", 5001L);
    }

    /**
     * Execute status of record 9001, the record the job's steps update; the tests compare it with
     * "2" after each job that succeeds.
     */
    private static String recordStatus() {
        return EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus");
    }

    /** "service:state" of each task the bureau holds, in insert order. */
    private static List<String> bureauTasks() throws Exception {
        List<String> out = new ArrayList<>();
        // The statement and result set close when the try ends; the connection from
        // Sql.connection() is not closed here.
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT fservice, fstate FROM gxsj_task")) {
            while (rs.next()) {
                // Joins the two columns, so service declare and state done give "declare:done",
                // the form the tests compare whole lists against.
                out.add(rs.getString(1) + ":" + rs.getString(2));
            }
        }
        return out;
    }

    @Test
    void directdeclareIsAcceptedThenReadByItsRequestId() throws Exception {
        ApiResult r = run("directdeclare");
        assertEquals("4", r.getData());
        assertEquals("declared", declaration().getString("declarestatus"));
        assertEquals("2", recordStatus());
        // Takes the first request row, so the run is expected to save exactly the one request its
        // status is checked on.
        DynamicObject request = EntityStore.rows("tsate_declare_status_info").get(0);
        assertEquals("2", request.getString("executestatus"));
        // The detail log keeps the bureau's reply, so the tax due of 1250.00 shows in its ybtse
        // tag.
        assertTrue(EntityStore.byId("tsate_declare_record", 9001L).getString("detaillog_tag").contains("<ybtse>1250.00</ybtse>"));
        assertEquals(List.of("declare:done"), bureauTasks());
    }

    @Test
    void fastpayPaysTheTaxDueOfTheFiledDeclaration() throws Exception {
        ApiResult r = run("fastpay");
        assertEquals("2", r.getData());
        assertTrue(r.getMessage().contains("1250.00"));
        assertEquals("paid", declaration().getString("paystatus"));
        assertEquals("2", recordStatus());
        // The pay request is saved with requesttype "3"; the bureau then holds the earlier declare
        // task followed by the new pay task.
        assertEquals("3", EntityStore.rows("tsate_declare_status_info").get(0).getString("requesttype"));
        assertEquals(List.of("declare:done", "pay:done"), bureauTasks());
    }

    @Test
    void areaIsTheSpecialConfigsLocationInAnyOrderElseTheTopTaxOffices() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/gxsj-directdeclare.json")));
        JSONObject entities = run.getJSONObject("entities");
        JSONArray configs = entities.getJSONArray("tsate_declare_config");
        // Moves the first config to the end, so the area must be found whatever order the configs
        // come in.
        configs.add(configs.remove(0));
        // Each Run.run serializes the tree anew, so every edit made before that call counts in it.
        Run.run(run.toJSONString());
        assertEquals("declared", declaration().getString("declarestatus"));

        // a location on a config that is not a special config is not the area; the org has no tax office
        configs.getJSONObject(1).put("specificsubjectlogin", false);
        Run.run(run.toJSONString());
        assertEquals("declarefailed", declaration().getString("declarestatus"));

        // Gives the tax main record tax office 811 and registers 811 with its number in
        // bastax_taxorgan, so the area comes from the tax office and the declaration succeeds
        // again.
        entities.getJSONArray("tctb_tax_main").getJSONObject(0).put("taxoffice", JSON.parseObject("{\"id\": 811}"));
        entities.put("bastax_taxorgan", JSON.parseArray("[{\"id\": 811, \"number\": \"11100000000\"}]"));
        Run.run(run.toJSONString());
        assertEquals("declared", declaration().getString("declarestatus"));
    }

    @Test
    void aPaymentTheBureauAlreadyHoldsEndsPaidWithoutPayingAgain() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/gxsj-fastpay.json")));
        JSONArray tasks = run.getJSONObject("tables").getJSONArray("gxsj_task");
        // Clones the declare task and turns the copy into a pay task with its own fseq, so the
        // bureau already holds a payment before the job runs.
        JSONObject paid = (JSONObject) tasks.getJSONObject(0).clone();
        paid.put("fseq", "p0000000000000000000000000000001");
        paid.put("fservice", "pay");
        tasks.add(paid);
        Run.run(run.toJSONString());
        assertEquals("paid", declaration().getString("paystatus"));
        assertEquals("2", recordStatus());
        // No request row is saved, showing the job ended on the payment the bureau held instead of
        // issuing a new one.
        assertEquals(0, EntityStore.rows("tsate_declare_status_info").size());
        assertEquals(List.of("declare:done", "pay:done"), bureauTasks());
    }

    @Test
    void qcxzListsTheFiledDeclarationStillToPay() throws Exception {
        ApiResult r = run("qcxz");
        // The qcxz data is XML text; an sxmc of 待缴款 lists the filed declaration as still to pay.
        assertTrue(String.valueOf(r.getData()).contains("<sxmc>待缴款</sxmc>"));
        assertEquals("2", recordStatus());
    }

    @Test
    void tbztOfADeclarationFiledAtTheBureau() throws Exception {
        ApiResult r = run("tbzt");
        assertEquals("4", r.getData());
        assertEquals("declared", declaration().getString("declarestatus"));
        assertEquals("2", recordStatus());
    }

    @Test
    void undoCancelsTheFiledDeclaration() throws Exception {
        ApiResult r = run("undo");
        // the refresh finds nothing left filed at the bureau
        assertEquals("3", r.getData());
        assertEquals("editing", declaration().getString("declarestatus"));
        assertEquals("unpaid", declaration().getString("paystatus"));
        assertEquals("2", recordStatus());
        // Only the declare task remains, now cancelled, and the declaration's pay status is back
        // to unpaid.
        assertEquals(List.of("declare:cancelled"), bureauTasks());
    }

    @Test
    void wspzIssuesTheVoucherOfThePaymentAndSavesItsFile() throws Exception {
        VoucherInfo info = (VoucherInfo) run("wspz").getData();
        // The voucher's dzsphm equals the fseq of the pay task, which ties the voucher to that
        // payment.
        assertEquals("p0000000000000000000000000000001", info.getDzsphm());
        assertTrue(info.getFileUrl().endsWith(".pdf"));
        assertEquals("2", recordStatus());
        assertEquals(1, EntityStore.rows("tsate_sbpz_admin").size());
        // One tsate_sbpz_admin row is kept for the saved file, named 完税证明.
        assertEquals("完税证明", EntityStore.rows("tsate_sbpz_admin").get(0).getString("name"));
        assertEquals(List.of("declare:done", "pay:done", "voucher:done"), bureauTasks());
    }
}
