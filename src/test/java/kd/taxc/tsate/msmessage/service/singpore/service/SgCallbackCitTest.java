package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;

class SgCallbackCitTest {

    @Test
    void theCitReturnSubmittedWithTheGstScopedTokenFails() throws Exception {
        Run.run(Files.readString(Path.of("runs/sg-callback-cit.json")));
        assertTrue(EntityStore.rows("tsate_api_log").get(0).getString("url").endsWith("/iras/gst/submitformcs_UA"));
        assertEquals("declarefailed", EntityStore.byId("tctb_declare_main", 5002L).getString("declarestatus"));
        assertEquals("3", EntityStore.byId("tsate_declare_record", 9002L).getString("executestatus"));
        assertTrue(EntityStore.rows("tsate_declare_history").isEmpty());
    }
}
