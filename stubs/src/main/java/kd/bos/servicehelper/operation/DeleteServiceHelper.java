// Stand-in for the platform's DeleteServiceHelper: removes matching objects from host.EntityStore.
package kd.bos.servicehelper.operation;

import java.util.List;

import host.EntityQuery;
import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects matching the filters and returns how many were removed. */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> matches = EntityQuery.find(entityName, filters, null);
        List<DynamicObject> rows = EntityStore.rows(entityName);
        int n = 0;
        for (DynamicObject m : matches) {
            // The object leaves the in-memory store only, whereas the platform's helper deletes
            // database rows.
            if (rows.remove(m)) {
                n++;
            }
        }
        return n;
    }
}
