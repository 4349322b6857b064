// Stand-in for the platform's SaveServiceHelper: writes objects into host.EntityStore, giving new ones ids.
package kd.bos.servicehelper.operation;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Inserts or updates each object; returns the same array (its objects now carry ids). */
    public static Object[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : dataEntities) {
            if (obj != null) {
                // The object is kept in memory only, unlike the platform, which writes it to the
                // database.
                EntityStore.put(obj.getDataEntityType().getName(), obj);
            }
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
