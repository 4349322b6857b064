/*
 * Reuses the tax-source scenario JSON, edits the refresh step's arguments in place and runs it
 * three times against record 7101. A tax type without a parser and an unknown action each leave
 * the record failed with the error text in detaillog; a supplier with no process leaves the result
 * null and the status as the download set it.
 */
package kd.taxc.tsate.business.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

/** qxy tax-source download (runs/qxy-process-taxsource.json) whose refresh step fails or finds no process. */
class TaskProcessRulesTest {

    @Test
    void failedOrUnknownStepsCloseTheRecord() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/qxy-process-taxsource.json")));
        run.getJSONObject("entities").getJSONArray("tsate_declare_record").getJSONObject(0).put("billno", "SB7101");
        // entry[1] is the refresh step, and this object stays inside run, so every later
        // toJSONString carries all earlier edits too.
        JSONObject refresh = run.getJSONArray("entry").getJSONObject(1).getJSONArray("args").getJSONObject(0);
        // a tax category without a tax-source parser: the refresh throws, the record fails with its message
        refresh.put("taxTypeId", 9999);
        Run.run(run.toJSONString());
        DynamicObject record = EntityStore.byId("tsate_declare_record", 7101L);
        assertEquals("3", record.getString("executestatus"));
        assertEquals("QxyTaxsourceDataParserEnum is null", record.getString("detaillog"));

        // taxTypeId is still 9999 in this run, yet detaillog shows the action error.
        refresh.put("action", "nope");
        Run.run(run.toJSONString());
        record = EntityStore.byId("tsate_declare_record", 7101L);
        assertEquals("3", record.getString("executestatus"));
        assertEquals("Unsupported action: nope", record.getString("detaillog"));

        // no process of this supplier: the consumer runs nothing, the record stays as the download left it
        refresh.put("supplierEnum", "ZWY");
        // With supplier ZWY, and taxTypeId and action still changed, no refresh step runs, so the
        // result is null and the record stays at "1".
        assertNull(Run.run(run.toJSONString()).result);
        assertEquals("1", EntityStore.byId("tsate_declare_record", 7101L).getString("executestatus"));
    }
}
