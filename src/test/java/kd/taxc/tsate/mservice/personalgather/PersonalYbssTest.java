/*
 * Starts a personal-tax calculation from the run description after buying product "0025". It then
 * checks the tsate_declare_status_info request and the tsate_declare_record rows the calculation
 * produced. Records are read by position: index 1 is the calculation's record and index 2 is the
 * refused second start, so the run must leave exactly one earlier record at index 0. The second
 * start calls PersonalYbssMserviceImpl.ybss directly while the first task is still open.
 */
package kd.taxc.tsate.mservice.personalgather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.providers.QxyHandler;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Asynchronous personal-tax calculation on the qxy channel (runs/qxy-process-ybss.json), after the personal-tax
 * account sync with the product bought by the test.
 */
class PersonalYbssTest {

    @Test
    void ybssStartsOneCalculationTaskPerBusiness() throws Exception {
        QxyHandler.purchaseForTest("0025");
        Run.run(Files.readString(Path.of("runs/qxy-process-ybss.json")));
        List<DynamicObject> requests = EntityStore.rows("tsate_declare_status_info");
        assertEquals(1, requests.size());
        DynamicObject request = requests.get(0);
        assertTrue(request.getString("requestid").startsWith("calculateASynIndividualIncomeTax-"));
        assertEquals("5001", request.getString("businessid"));
        assertEquals("9", request.getString("requesttype"));
        // Status "1" here means the task has started but no result has come back, which is what
        // makes the second start find a running task.
        DynamicObject record = EntityStore.rows("tsate_declare_record").get(1);
        assertEquals("YBSS", record.getString("executetype"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(record.getString("id"), request.getString("recordid"));

        // a second start for the same declaration while the first task runs is refused
        Map<String, String> again = new HashMap<>();
        again.put("org", "101");
        again.put("id", "5001");
        again.put("skssqq", "2024-05-01");
        again.put("skssqz", "2024-05-31");
        // Same org 101 and business id 5001 as the started task, so the open request is found.
        PersonalYbssMserviceImpl.ybss(again);
        // No new request row is added; the refusal is kept only as a record with status "3" and
        // the message "Exist Task!".
        assertEquals(1, EntityStore.rows("tsate_declare_status_info").size());
        DynamicObject second = EntityStore.rows("tsate_declare_record").get(2);
        assertEquals("3", second.getString("executestatus"));
        assertEquals("Exist Task!", second.getString("detaillog"));
    }
}
