/*
 * Runs the user sync files through Run.run and checks the tsate_declare_userinfo rows, which map
 * each user number to the user id the server returned. It also checks the statuses of records
 * 211/212 and dynuser rows 311/312. One variant adds the ISC_SWITCH_SZYH setting, and its calls
 * then show up in host_isc_tax_service.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

class UserMessageSendPluginTest {

    private static ApiResult run(String file) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/" + file))).result;
    }

    /** user number -> cloudcc user id of the saved userinfo rows. */
    private static Map<String, String> userinfo() {
        // A TreeMap keyed by user number; comparing it with Map.of checks entries only, not their
        // order.
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject r : EntityStore.rows("tsate_declare_userinfo")) {
            m.put(r.getString("number"), r.getString("userid"));
        }
        return m;
    }

    private static String status(String entity, long id) {
        // Record entities keep their status in executestatus, dynuser rows keep it in status; the
        // entity name's suffix decides which.
        return EntityStore.byId(entity, id).getString(entity.endsWith("record") ? "executestatus" : "status");
    }

    @Test
    void syncsTwoUsersAndSavesTheServersUserIds() throws Exception {
        assertTrue(run("user-submit.json").getSuccess());
        assertEquals(Map.of("E0011", "G1-E0011", "E0012", "G1-E0012"), userinfo());
        assertEquals("2", status("tsate_declare_record", 211));
        assertEquals("2", status("tsate_declare_record", 212));
        assertEquals("2", status("tsate_declare_dynuser", 311));
        assertEquals("2", status("tsate_declare_dynuser", 312));
    }

    @Test
    void aUserTheServerRefusesIsMarkedFailed() throws Exception {
        assertTrue(run("user-refused.json").getSuccess());
        // A refused user does not fail the run; only E0011 is saved with an id.
        assertEquals(Map.of("E0011", "G1-E0011"), userinfo());
        // E0012's record and dynuser row end "3" while E0011's dynuser row ends "2".
        assertEquals("3", status("tsate_declare_record", 212));
        assertEquals("3", status("tsate_declare_dynuser", 312));
        assertEquals("2", status("tsate_declare_dynuser", 311));
    }

    @Test
    void retrySendsTheSavedUserId() throws Exception {
        run("user-retry.json");
        assertEquals(Map.of("E0011", "G1-E0011", "E0012", "G1-E0012"), userinfo());
        assertEquals("2", status("tsate_declare_record", 211));
        // The log of record 211 ends with the saved id G1-E0011, which the retry sent again.
        assertTrue(EntityStore.byId("tsate_declare_record", 211).getString("detaillog").endsWith("updated as G1-E0011"));
    }

    @Test
    void usersSyncThroughTheIntegrationServiceWhenSwitchedOn() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(Path.of("runs/user-submit.json")));
        // Adds a tsate_param_setting row with key ISC_SWITCH_SZYH and value on before the run.
        run.getJSONObject("entities").getJSONArray("tsate_param_setting")
                .add(JSON.parseObject("{\"id\": 9, \"key\": \"ISC_SWITCH_SZYH\", \"value\": \"on\", \"type\": \"0\"}"));
        Run.run(run.toJSONString());
        // With the switch on, the users are saved with the same ids as in the plain sync.
        assertEquals(Map.of("E0011", "G1-E0011", "E0012", "G1-E0012"), userinfo());
        // The first integration call recorded has apinumber script_szyh_userinit.
        assertEquals("script_szyh_userinit", EntityStore.rows("host_isc_tax_service").get(0).getString("apinumber"));
    }
}
