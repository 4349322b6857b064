/*
 * Runs the check-list upgrade and turns each resulting group into a text line, so the grouping is
 * compared in a single assertion.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;

class CheckListUpgradeServiceTest {

    @Test
    void groupsDownloadsByMonthAndUploadsByDaySkippingRowsAlreadyGrouped() throws Exception {
        Run.run(Files.readString(Path.of("runs/upgrade-checklist.json")));
        List<String> groups = new ArrayList<>();
        for (DynamicObject head : EntityStore.rows("tsate_checklist_group")) {
            StringBuilder ids = new StringBuilder();
            for (DynamicObject row : head.getDynamicObjectCollection("checklist")) {
                // Each id is preceded by a space, which is why the lines read "history: 105".
                ids.append(' ').append(row.getLong("id"));
            }
            // The seeded group 900 is labelled "history"; new groups are labelled by org,
            // datasource and tax office name.
            groups.add(head.getLong("id") == 900L ? "history:" + ids
                    : head.getLong("org") + "/" + head.getString("datasource") + "/" + head.getString("swjgmc") + ":" + ids);
        }
        // row 105 is already in history group 900: it gets no second group
        assertEquals(List.of("history: 105", "1001/1/Office A: 101 102", "1002/1/Office C: 103", "1001/2/Office A: 104 106"), groups);
        // Index 1 is the first created group, since the seeded 900 comes first in store order.
        DynamicObject first = EntityStore.rows("tsate_checklist_group").get(1);
        assertEquals(5L, first.getLong("creator"));
        assertEquals("1", first.getString("historyflag"));
        // The new group carries creator 5, historyflag "1" and tasktype 71.
        assertEquals(71L, first.getLong("tasktype"));
    }
}
