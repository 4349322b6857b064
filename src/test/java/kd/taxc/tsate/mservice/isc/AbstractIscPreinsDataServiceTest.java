/*
 * Tests the preset-data import of AbstractIscPreinsDataService through a small subclass whose name
 * and dts resource paths are set by the test. afterExecuteSqlWithResult imports a resource into
 * the IscResourceService entity, and each scenario first calls Run.run("{}") so the store starts
 * empty. The test shows that only the first listed path is imported. A missing resource fails with
 * a log that starts with the service name, and an empty path list also fails.
 */
package kd.taxc.tsate.mservice.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.dispatch.IscResourceService;
import kd.bos.service.upgrade.UpgradeResult;

class AbstractIscPreinsDataServiceTest {

    /** The test's own preset-data service: the product ships none. */
    static class PresetService extends AbstractIscPreinsDataService {
        /**
         * dtsPath returns this list as given, so the paths the test builds are the ones the base
         * class sees.
         */
        private final List<String> paths;

        PresetService(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public String name() {
            return "preset-test";
        }

        @Override
        public List<String> dtsPath() {
            return paths;
        }
    }

    @Test
    void importsTheFirstResourceAndFailsWithoutOne() {
        Run.run("{}");
        // "ignored.dts" is listed second, and only one resource row must appear afterwards.
        UpgradeResult r = new PresetService(List.of("kd/taxc/tsate/mservice/isc/preset-test.dts", "ignored.dts"))
                .afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        assertTrue(r.isSuccess(), r.getLog());
        assertEquals(1, EntityStore.rows(IscResourceService.ENTITY).size());
        // The stored content is the resource's text: two JSON lines, each ended by a newline.
        assertEquals("{\"name\":\"preset-test\"}\n{\"rows\":2}\n",
                EntityStore.rows(IscResourceService.ENTITY).get(0).getString("content"));

        Run.run("{}");
        UpgradeResult missing = new PresetService(List.of("kd/taxc/tsate/mservice/isc/absent.dts"))
                .afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        UpgradeResult none = new PresetService(Collections.emptyList())
                .afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
        assertFalse(missing.isSuccess());
        assertTrue(missing.getLog().startsWith("preset-test "));
        assertFalse(none.isSuccess());
        assertTrue(EntityStore.rows(IscResourceService.ENTITY).isEmpty());
    }
}
