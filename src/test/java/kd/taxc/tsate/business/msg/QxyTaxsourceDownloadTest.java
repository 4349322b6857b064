/*
 * Drives the qxy tax-source download end to end from run files and reads back the
 * tsate_taxsource_download rows, one per tax source. A second path feeds the house and land
 * parsers directly with hand-built JSON. The shared run helper checks the same completion facts
 * for every run file before each test looks at the rows' types, numbers and rendered bw_tag XML.
 */
package kd.taxc.tsate.business.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.msmessage.service.qxy.service.taxsource.QxyFcjcxxParser;
import kd.taxc.tsate.msmessage.service.qxy.service.taxsource.QxyTdsyxxParser;

/** qxy tax-source download: the task message with action download, then refresh (runs/qxy-process-taxsource*.json). */
class QxyTaxsourceDownloadTest {

    /**
     * Each run file is expected to finish declare record 7101 with status "2" and to log a request
     * id beginning with the task kind. The row count must also equal the size of the list the run
     * returns, so a source dropped or saved twice fails here.
     */
    private static List<DynamicObject> run(String name) throws Exception {
        Object result = Run.run(Files.readString(Path.of("runs/" + name + ".json"))).result;
        assertEquals("2", EntityStore.byId("tsate_declare_record", 7101L).getString("executestatus"));
        assertTrue(EntityStore.rows("tsate_declare_status_info").get(0).getString("requestid").startsWith("loadTaxFundGainTask-"));
        List<DynamicObject> rows = EntityStore.rows("tsate_taxsource_download");
        assertEquals(rows.size(), ((List<?>) result).size());
        return rows;
    }

    @Test
    void houseTax() throws Exception {
        List<DynamicObject> rows = run("qxy-process-taxsource");
        assertEquals(2, rows.size());
        // The start date is the first day of the current month, so this check follows the clock
        // rather than a fixed date.
        String from = YearMonth.now().atDay(1).toString();
        DynamicObject jc = rows.get(0);
        assertEquals(2001L, jc.getLong("taxsourcetype"));
        assertEquals("FCQY101", jc.getString("taxsourcenumber"));
        // The batch number xzpc carries the id of the declare record that ran the download.
        assertEquals("7101", jc.getString("xzpc"));
        assertTrue(jc.getString("bw_tag").contains("<fcyz>300000</fcyz>"));
        assertTrue(jc.getString("bw_tag").contains("<startdate>" + from + "</startdate>"));
        assertTrue(jc.getString("bw_tag").contains("<taxoffice>812</taxoffice>"));
        assertTrue(jc.getString("bw_tag").contains("<sd>951</sd>"));
        DynamicObject cz = rows.get(1);
        assertEquals(2002L, cz.getLong("taxsourcetype"));
        assertTrue(cz.getString("bw_tag").contains("<zjsr>3000</zjsr>"));
    }

    /** a house value change or a land detail without a start date is rendered */
    @Test
    void detailWithoutAStartDate() {
        // Each list holds a dated entry (value 2) and an undated one (value 1); finding value 1 in
        // the XML shows the undated entry is rendered rather than skipped.
        JSONObject house = JSON.parseObject("{\"fcbh\": \"FC1\", \"czjz\": [], \"jmxx\": [],"
                + " \"cjjz\": [{\"nsywyxqq\": \"2024-05-01\", \"fcyz\": 2, \"jmxx\": []}, {\"fcyz\": 1, \"jmxx\": []}]}");
        assertTrue(new QxyFcjcxxParser(101L, "1", house).getBwTag().contains("<fcyz>1</fcyz>"));
        JSONObject land = JSON.parseObject("{\"tdbh\": \"TD1\", \"jmxx\": [],"
                + " \"ysmx\": [{\"yxqq\": \"2024-05-01\", \"tdmj\": 2, \"jmxx\": []}, {\"tdmj\": 1, \"jmxx\": []}]}");
        assertTrue(new QxyTdsyxxParser(101L, "1", land).getBwTag().contains("<tdmj>1</tdmj>"));
    }

    @Test
    void landUseTax() throws Exception {
        List<DynamicObject> rows = run("qxy-process-taxsource-tds");
        assertEquals(1, rows.size());
        assertEquals(2003L, rows.get(0).getLong("taxsourcetype"));
        assertEquals("TDQY101", rows.get(0).getString("taxsourcenumber"));
        assertTrue(rows.get(0).getString("bw_tag").contains("<tdmj>300</tdmj>"));
        assertTrue(rows.get(0).getString("bw_tag").contains("<sd>961</sd>"));
    }
}
