/*
 * Buys product "0025" through the handler, replays the recorded feedback run, then checks the
 * record, the list row and the saved cells. Finally it calls the service again directly with the
 * recorded message to show that a repeat finds nothing.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.EntityStore;
import host.Run;
import host.providers.QxyHandler;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The personal-tax calculation feedback (runs/qxy-ybssfk.json), with the product bought by the test: after the
 * account sync, the gathering and the calculation start of the return's person rows, the result is rendered and saved
 * with each card number turned into the person's id; the list row is done. A second feedback for the same calculation
 * finds no task.
 */
class QxyYbssFkServiceTest {

    /**
     * Returns the last YBSSFK record in store order, since reduce keeps the later of each pair.
     * get() throws if there is none.
     */
    private static DynamicObject record() {
        return EntityStore.rows("tsate_declare_record").stream()
                .filter(r -> "YBSSFK".equals(r.getString("executetype"))).reduce((a, b) -> b).get();
    }

    @Test
    void ybssFk() throws Exception {
        // Must happen before the run, since the feedback depends on the product being bought.
        QxyHandler.purchaseForTest("0025");
        String text = Files.readString(Path.of("runs/qxy-ybssfk.json"));
        Run.run(text);
        assertEquals("2", record().getString("executestatus"));
        DynamicObject list = EntityStore.byId("tiit_zhsd_sbb_list", 5001L);
        assertEquals("2", list.getString("sszt"));
        // The list row 5001 ends with sszt "2" and datatype "3".
        assertEquals("3", list.getString("datatype"));
        List<DynamicObject> saved = EntityStore.rows("host_taxbureau_declare");
        assertEquals("ybssFk", saved.get(0).getString("method"));
        String cells = saved.get(0).getString("declaredata");
        // each person of the return, the tax computed from their income
        assertTrue(cells.contains("\"zhsdsbb_kj#1#zhsdsbb_gg_xm\":\"1201\",\"zhsdsbb_kj#1#sre\":\"10000.00\",\"zhsdsbb_kj#1#ynse\":\"300.00\""));
        // The second person has 8000.00 income and 240.00 tax, the same 3% as the first (10000.00
        // gives 300.00).
        assertTrue(cells.contains("\"zhsdsbb_kj#2#zhsdsbb_gg_xm\":\"1202\",\"zhsdsbb_kj#2#sre\":\"8000.00\",\"zhsdsbb_kj#2#ynse\":\"240.00\""));
        // The card-number cell must be gone, replaced by the person ids 1201 and 1202.
        assertFalse(cells.contains("zhsdsbb_gg_zjhm"));

        JSONArray steps = JSON.parseObject(text).getJSONArray("entry");
        // Replays the second argument of the fourth recorded step with a fresh service and an
        // empty first argument.
        new QxyYbssFkService().ybssFk("", steps.getJSONObject(3).getJSONArray("args").getJSONObject(1));
        assertEquals("3", record().getString("executestatus"));
        // Still one saved declaration, so the repeat saved nothing.
        assertEquals(1, EntityStore.rows("host_taxbureau_declare").size());
    }
}
