/*
 * Replays the recorded timeout check. It shows that a stale submission fails its record, and that
 * the declaration fails only when no newer record exists. The second test edits and reruns the
 * same JSON twice.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;

class SgTimeoutTest {

    @Test
    void staleSubmissionFailsTheDeclaration() throws Exception {
        Run.run(Files.readString(Path.of("runs/sg-timeout.json")));
        // With only the stale record, the declaration turns declarefailed and record 9001 turns
        // "3".
        assertEquals("declarefailed", EntityStore.byId("tctb_declare_main", 5001L).getString("declarestatus"));
        assertEquals("3", EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus"));
    }

    @Test
    void aNewerSubmissionFailsOnlyTheStaleRecordAndAFreshOneIsLeft() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/sg-timeout.json")));
        JSONArray records = run.getJSONObject("entities").getJSONArray("tsate_declare_record");
        // Copies record 9001 as 9003 with a later createtime, so the same declaration gets a newer
        // submission.
        JSONObject newer = (JSONObject) records.getJSONObject(0).clone();
        newer.put("id", 9003);
        newer.put("createtime", "2024-04-11 09:00:00");
        records.add(newer);
        Run.run(run.toJSONString());
        // The declaration stays declaring because the newer record exists, while 9001 still fails
        // and 9003 is untouched.
        assertEquals("declaring", EntityStore.byId("tctb_declare_main", 5001L).getString("declarestatus"));
        assertEquals("3", EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus"));
        assertEquals("1", EntityStore.byId("tsate_declare_record", 9003L).getString("executestatus"));

        // the newer record itself is within the time limit
        run.getJSONObject("entities").getJSONArray("tsate_declare_record").getJSONObject(1)
                .put("createtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        // The timeout check now targets 9003.
        run.getJSONObject("entry").getJSONArray("args").getJSONObject(0).put("recordId", 9003);
        Run.run(run.toJSONString());
        assertEquals("declaring", EntityStore.byId("tctb_declare_main", 5001L).getString("declarestatus"));
        // A fresh record is left in process, and the declaration is unchanged.
        assertEquals("1", EntityStore.byId("tsate_declare_record", 9003L).getString("executestatus"));
    }
}
