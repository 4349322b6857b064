/*
 * Runs the sh org sync files through Run.run and checks the org rows saved in
 * tsate_declare_shinfo. It also checks the statuses of records 201/202 and dynsh rows 301/302,
 * which the files hold. A synced org is saved with the org id the server returns; an org the
 * server refuses gets no shinfo row and ends "3", while the run as a whole still succeeds.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

class ShMessageSendPluginTest {

    private static ApiResult run(String file) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/" + file))).result;
    }

    /** tax number -> "org name/cloudcc org id" of the saved shinfo rows. */
    private static Map<String, String> shinfo() {
        // A TreeMap keyed by tax number; two rows with the same tax number collapse to the last
        // one, so duplicates are checked separately by counting rows.
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject r : EntityStore.rows("tsate_declare_shinfo")) {
            m.put(r.getString("orgtaxnum"), r.getString("org") + "/" + r.getString("orgid"));
        }
        return m;
    }

    private static String status(String entity, long id) {
        // Record entities keep their status in executestatus, other entities such as
        // tsate_declare_dynsh keep it in status; the choice rests on the entity name's suffix.
        return EntityStore.byId(entity, id).getString(entity.endsWith("record") ? "executestatus" : "status");
    }

    @Test
    void syncsTwoOrgsAndSavesTheServersOrgIds() throws Exception {
        assertTrue(run("sh-submit.json").getSuccess());
        assertEquals(Map.of("91110000TEST00001", "Org A/G1-91110000TEST00001",
                "91110000TEST00002", "Org B/G1-91110000TEST00002"), shinfo());
        assertEquals("2", status("tsate_declare_record", 201));
        assertEquals("2", status("tsate_declare_record", 202));
        assertEquals("2", status("tsate_declare_dynsh", 301));
        assertEquals("2", status("tsate_declare_dynsh", 302));
    }

    @Test
    void anOrgTheServerRefusesIsMarkedFailed() throws Exception {
        assertTrue(run("sh-refused.json").getSuccess());
        assertEquals(Map.of("91110000TEST00001", "Org A/G1-91110000TEST00001"), shinfo());
        assertEquals("2", status("tsate_declare_record", 201));
        // Only org B's record and dynsh row end "3"; org A's record still ends "2".
        assertEquals("3", status("tsate_declare_record", 202));
        assertEquals("3", status("tsate_declare_dynsh", 302));
    }

    @Test
    void retrySendsTheSavedOrgId() throws Exception {
        run("sh-retry.json");
        assertEquals(Map.of("91110000TEST00001", "Org A/G1-91110000TEST00001",
                "91110000TEST00002", "Org B/G1-91110000TEST00002"), shinfo());
        // The map alone would hide a second row for the same tax number, so the count proves the
        // retry added none.
        assertEquals(2, EntityStore.rows("tsate_declare_shinfo").size());
        assertEquals("2", status("tsate_declare_record", 202));
        // The log of record 201 ends with the saved org id, showing the retry sent that id rather
        // than getting a new one.
        assertTrue(EntityStore.byId("tsate_declare_record", 201).getString("detaillog").endsWith("updated as G1-91110000TEST00001"));
    }
}
