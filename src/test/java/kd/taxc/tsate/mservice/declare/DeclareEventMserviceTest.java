/*
 * Runs the delete event described in runs/ms-declare-event.json, then reads tsate_sbpz_admin rows
 * back from EntityStore. Vouchers 701 and 702 must end with sbbid 0, while 703 keeps its link
 * 9002.
 */
package kd.taxc.tsate.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;

class DeclareEventMserviceTest {

    @Test
    void onEventDeleteReleasesTheLinkedVouchers() throws Exception {
        Run.run(Files.readString(Path.of("runs/ms-declare-event.json")));
        assertEquals(0L, EntityStore.byId("tsate_sbpz_admin", 701L).getLong("sbbid"));
        assertEquals(0L, EntityStore.byId("tsate_sbpz_admin", 702L).getLong("sbbid"));
        assertEquals(9002L, EntityStore.byId("tsate_sbpz_admin", 703L).getLong("sbbid"));
    }
}
