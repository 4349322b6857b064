package kd.taxc.tsate.business.msg;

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
 * Personal-tax account sync handed to the consumer (runs/qxy-process-gsaccount.json): the company is created at the
 * provider; without the personal-tax product bought the sync stops there, once bought its registration number and the
 * checked account are stored.
 */
class QxyGsAccountProcessTest {

    @Test
    void gsAccountSync() throws Exception {
        Run.run(Files.readString(Path.of("runs/qxy-process-gsaccount.json")));
        DynamicObject unpaid = EntityStore.rows("tsate_declare_record").stream()
                .filter(r -> "TGZHGL".equals(r.getString("executetype"))).findFirst().get();
        assertEquals("3", unpaid.getString("executestatus"));
        assertTrue(EntityStore.rows("tsate_qxy_gsaccount").isEmpty());

        QxyHandler.purchaseForTest("0025");
        Run.run(Files.readString(Path.of("runs/qxy-process-gsaccount.json")));
        String qyId = EntityStore.rows("tsate_declare_register").get(0).getString("authorizationcode");
        assertTrue(qyId.matches("\\d+"));
        DynamicObject gs = EntityStore.rows("tsate_qxy_gsaccount").get(0);
        assertEquals(qyId, gs.getString("aggorgid"));
        assertEquals("11", gs.getString("dq"));
        assertEquals("DJ91110000TEST00001", gs.getString("djxh"));
        assertTrue(gs.getString("accountid").matches("\\d+"));
        assertTrue(EntityStore.rows("tsate_declare_status_info").get(0).getString("requestid").startsWith("createInfo-"));
        for (DynamicObject record : EntityStore.rows("tsate_declare_record")) {
            assertEquals("TGZHGL".equals(record.getString("executetype")) ? "2" : "1", record.getString("executestatus"));
        }
    }
}
