/*
 * Both tests buy product "0025" from QxyHandler before loading the run description, because the
 * run helper always calls purchaseForTest first. Results are read back from EntityStore: the
 * RYXXBS record in tsate_declare_record, its request row in tsate_declare_status_info, and the
 * personnel rows 1201 and 1202.
 */
package kd.taxc.tsate.mservice.personalgather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.providers.QxyHandler;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * qxy personnel gathering through PersonalGatherMserviceImpl (runs/qxy-process-gather*.json), after the personal-tax
 * account sync with the product bought by the test: declare and its refresh, and syncsj.
 */
class PersonalGatherTest {

    private static void run(String name) throws Exception {
        // The purchase must come before Run.run, since the account sync inside the run expects the
        // product to be bought.
        QxyHandler.purchaseForTest("0025");
        Run.run(Files.readString(Path.of("runs/" + name + ".json")));
    }

    private static DynamicObject person(long id) {
        return EntityStore.byId("tiit_gather_personnel", id);
    }

    /**
     * Steps: sync, the mservice's declare, the code's own lookup of the processing record it created, and its refresh;
     * the malformed card number is refused by the provider.
     */
    @Test
    void declare() throws Exception {
        run("qxy-process-gather");
        // Filters on executetype because the record table can also hold records of other types
        // written during the run.
        DynamicObject record = EntityStore.rows("tsate_declare_record").stream()
                .filter(r -> "RYXXBS".equals(r.getString("executetype"))).findFirst().get();
        assertEquals("2", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").startsWith("Li Si("));
        DynamicObject request = EntityStore.rows("tsate_declare_status_info").get(0);
        // The request row points back to its processing record through recordid, the record's id
        // as a string.
        assertEquals(record.getString("id"), request.getString("recordid"));
        assertTrue(request.getString("requestid").startsWith("declareEmployeeInfo-"));
        // Person 1201 passes, with idvalidstate "2" and submissionstate "1". Person 1202, the one
        // with the malformed card number, gets "0" and "3".
        assertEquals("2", person(1201).getString("idvalidstate"));
        assertEquals("1", person(1201).getString("submissionstate"));
        assertEquals("0", person(1202).getString("idvalidstate"));
        assertEquals("3", person(1202).getString("submissionstate"));
    }

    @Test
    void syncsj() throws Exception {
        run("qxy-process-gather-syncsj");
        // In the syncsj run person 1201 ends with idvalidstate "0", while the RYXXBS record still
        // reaches status "2".
        assertEquals("0", person(1201).getString("idvalidstate"));
        DynamicObject record = EntityStore.rows("tsate_declare_record").stream()
                .filter(r -> "RYXXBS".equals(r.getString("executetype"))).findFirst().get();
        assertEquals("2", record.getString("executestatus"));
    }
}
