package kd.taxc.tsate.mservice.personalgather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

/** qxy personnel gathering (runs/qxy-process-gather*.json): declare, its refresh, and syncsj. */
class PersonalGatherTest {

    private static Object run(String name) throws Exception {
        return Run.run(Files.readString(Path.of("runs/" + name + ".json"))).result;
    }

    private static DynamicObject person(long id) {
        return EntityStore.byId("tiit_gather_personnel", id);
    }

    @Test
    void declare() throws Exception {
        run("qxy-process-gather");
        DynamicObject record = EntityStore.rows("tsate_declare_record").get(0);
        assertEquals("RYXXBS", record.getString("executetype"));
        assertEquals("1", record.getString("executestatus"));
        assertTrue(record.getString("detaillog_tag").contains("<zzhm>110101199001011234</zzhm>"));
        DynamicObject request = EntityStore.rows("tsate_declare_status_info").get(0);
        assertEquals(record.getString("id"), request.getString("recordid"));
        assertTrue(request.getString("requestid").startsWith("declareEmployeeInfo-"));
    }

    /** Steps: declare and refresh of record 7201; the malformed card number is refused by the provider. */
    @Test
    void refresh() throws Exception {
        run("qxy-process-gather-refresh");
        assertEquals("2", person(1201).getString("idvalidstate"));
        assertEquals("1", person(1201).getString("submissionstate"));
        assertEquals("0", person(1202).getString("idvalidstate"));
        assertEquals("3", person(1202).getString("submissionstate"));
        DynamicObject record = EntityStore.byId("tsate_declare_record", 7201L);
        assertEquals("2", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").startsWith("Li Si("));
    }

    @Test
    void syncsj() throws Exception {
        run("qxy-process-gather-syncsj");
        assertEquals("0", person(1201).getString("idvalidstate"));
        assertEquals("2", EntityStore.rows("tsate_declare_record").get(0).getString("executestatus"));
    }
}
