/*
 * Runs the recorded history collection, then drives two failing cases straight through
 * QxyHistoryService. Both cases reuse the recorded call's value object, edited in place. Their
 * declare records are added to the run data before the run so that the store holds them when the
 * service updates their status.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * The collect history start and its refresh (runs/qxy-collect-history.json), after the VAT return of 2024-05 is
 * declared: the return is saved as history data. An unknown taxpayer and a month with nothing declared fail.
 */
class QxyHistoryServiceTest {

    /**
     * Reads executestatus, where "2" marks a finished record and "3" a failed one in these checks.
     */
    private static String status(long recordId) {
        return EntityStore.byId("tsate_declare_record", recordId).getString("executestatus");
    }

    @Test
    void collectHistory() throws Exception {
        JSONObject file = JSON.parseObject(Files.readString(Path.of("runs/qxy-collect-history.json")));
        JSONArray records = file.getJSONObject("entities").getJSONArray("tsate_declare_record");
        // Each copy goes through a JSON text round trip, so changing its id does not alter record
        // 0 or the other copy.
        for (long id : new long[] {7003, 7004}) {
            JSONObject record = JSON.parseObject(records.getJSONObject(0).toJSONString());
            record.put("id", id);
            records.add(record);
        }
        Run.run(file.toJSONString());
        assertEquals("2", status(7001));
        // Index 1 is the second status-info row, the request that started the history task.
        DynamicObject request = EntityStore.rows("tsate_declare_status_info").get(1);
        assertEquals("8", request.getString("requesttype"));
        assertTrue(request.getString("requestid").startsWith("beginFinTask-"));
        DynamicObject saved = EntityStore.rows("host_taxbureau_declare").get(0);
        assertEquals("saveData", saved.getString("method"));
        // The saved declaration must carry the filing-date cell of the VAT taxpayer block as a
        // string value.
        assertTrue(saved.getString("declaredata").contains("\"tcvat_nsrxx#1#sbrq\":\""));

        JSONArray steps = file.getJSONArray("entry");
        // The first argument of the third recorded step serves as the template value object for
        // the direct calls.
        JSONObject vo = steps.getJSONObject(2).getJSONArray("args").getJSONObject(0);
        vo.put("id", 7003);
        // The taxpayer number is set both on the object and inside params, so neither path still
        // finds the known taxpayer.
        vo.put("nsrsbh", "91110000TEST00009");
        vo.getJSONObject("params").put("nsrsbh", "91110000TEST00009");
        QxyHistoryService.startHistoryTask(vo.toJavaObject(SBMessageBaseVo.class));
        assertEquals("3", status(7003));

        vo.put("id", 7004);
        vo.put("nsrsbh", "91110000TEST00001");
        // Params is replaced whole, which drops every other recorded parameter and leaves only the
        // taxpayer and the April 2024 period.
        vo.put("params", JSON.parseObject("{\"nsrsbh\":\"91110000TEST00001\",\"skssqq\":\"2024-04-01\",\"skssqz\":\"2024-04-30\"}"));
        SBMessageBaseVo april = vo.toJavaObject(SBMessageBaseVo.class);
        QxyHistoryService.startHistoryTask(april);
        // Refresh runs after start on the same object, and the record must still end as failed.
        QxyHistoryService.refresh(april);
        assertEquals("3", status(7004));
    }
}
