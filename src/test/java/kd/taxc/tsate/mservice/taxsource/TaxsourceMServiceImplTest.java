/*
 * Runs the bill-deletion event in runs/ms-taxsource-delete.json and reads tsate_taxsource_download
 * rows back from EntityStore. Row 801 is released, with sourcebillid 0 and generatestatus "0". Row
 * 802 keeps bill 5001, and row 803 keeps bill 5002 with generatestatus "1".
 */
package kd.taxc.tsate.mservice.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

class TaxsourceMServiceImplTest {

    @Test
    void afterDeleteOriginBillSource() throws Exception {
        Run.run(Files.readString(Path.of("runs/ms-taxsource-delete.json")));
        // only the tax sources of that type generated from the deleted bill are released
        DynamicObject released = EntityStore.byId("tsate_taxsource_download", 801L);
        assertEquals(0L, released.getLong("sourcebillid"));
        assertEquals("0", released.getString("generatestatus"));
        assertEquals(5001L, EntityStore.byId("tsate_taxsource_download", 802L).getLong("sourcebillid"));
        assertEquals(5002L, EntityStore.byId("tsate_taxsource_download", 803L).getLong("sourcebillid"));
        assertEquals("1", EntityStore.byId("tsate_taxsource_download", 803L).getString("generatestatus"));
    }
}
