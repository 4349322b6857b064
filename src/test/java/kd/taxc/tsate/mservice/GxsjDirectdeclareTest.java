package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

import host.EntityStore;
import host.Run;

class GxsjDirectdeclareTest {

    @Test
    void declarationIsAcceptedAndItsSerialKept() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-directdeclare");
        assertTrue(r.getSuccess());
        assertEquals("2", r.getErrorCode());
        assertEquals("declaring", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("1", GxsjRuns.recordStatus());
        List<DynamicObject> requests = EntityStore.rows("tsate_declare_status_info");
        assertEquals(1, requests.size());
        String tranSeq = requests.get(0).getString("requestid");
        assertTrue(String.valueOf(r.getData()).contains(tranSeq));
        assertTrue(EntityStore.byId("tsate_declare_record", 9001L).getString("detaillog_tag").contains("<ybtse>1250.00</ybtse>"));
        assertEquals(List.of("declare:accepted"), GxsjRuns.bureauTasks());
    }

    @Test
    void refreshReadsTheOutcomeByRequestId() throws Exception {
        ApiResult r = GxsjRuns.run("gxsj-directdeclare-refresh");
        assertEquals("4", r.getData());
        assertEquals("declared", GxsjRuns.declaration().getString("declarestatus"));
        assertEquals("2", GxsjRuns.recordStatus());
        assertEquals("2", EntityStore.byId("tsate_declare_status_info", 701L).getString("executestatus"));
        assertEquals(List.of("declare:done"), GxsjRuns.bureauTasks());
    }

    @Test
    void areaIsTheSpecialConfigsLocationInAnyOrderElseTheTopTaxOffices() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/gxsj-directdeclare.json")));
        JSONObject entities = run.getJSONObject("entities");
        JSONArray configs = entities.getJSONArray("tsate_declare_config");
        configs.add(configs.remove(0));
        Run.run(run.toJSONString());
        assertEquals("declaring", GxsjRuns.declaration().getString("declarestatus"));

        configs.remove(1);
        entities.getJSONArray("tctb_tax_main").getJSONObject(0).put("taxoffice", JSON.parseObject("{\"id\": 811}"));
        entities.put("bastax_taxorgan", JSON.parseArray("[{\"id\": 811, \"number\": \"11100000000\"}]"));
        Run.run(run.toJSONString());
        assertEquals("declaring", GxsjRuns.declaration().getString("declarestatus"));
    }
}
