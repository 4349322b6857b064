/*
 * Replays a Singapore callback for a CIT return and checks the declaration, the record and the
 * figures kept on the history.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;

class SgCallbackCitTest {

    @Test
    void callbackSubmitsTheCitReturn() throws Exception {
        Run.run(Files.readString(Path.of("runs/sg-callback-cit.json")));
        assertEquals("declared", EntityStore.byId("tctb_declare_main", 5002L).getString("declarestatus"));
        // Record 9002 is finished with status "2".
        assertEquals("2", EntityStore.byId("tsate_declare_record", 9002L).getString("executestatus"));
        // chargeable income 250000 - 180000, tax at 17%
        JSONObject tag = JSON.parseObject(EntityStore.byId("tsate_declare_history", 5002L).getString("declaredata_tag"));
        // 250000 - 180000 = 70000, kept without decimals.
        assertEquals("70000", tag.getString("cit#chargeableIncome"));
        // 70000 × 17% = 11900, kept with two decimals.
        assertEquals("11900.00", tag.getString("cit#taxPayable"));
    }
}
