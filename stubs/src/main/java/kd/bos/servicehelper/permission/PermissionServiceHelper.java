// Stand-in for the platform's permission helper (kd.bos.servicehelper.permission.PermissionServiceHelper): permissions in memory.
// appendPermItemAuthUpgrade records each mapping it gets as a row of entity "perm_item_auth_upgrade" in host.EntityStore,
// with properties oldentity, oldpermitem, newentity, newpermitem (read them with EntityStore.rows or the run's "print").
package kd.bos.servicehelper.permission;

import java.util.List;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    public static final String UPGRADE_ENTITY = "perm_item_auth_upgrade";

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mapping, StringBuilder processInfo) {
        for (Object[] m : mapping) {
            DynamicObject row = new DynamicObject(UPGRADE_ENTITY);
            row.set("oldentity", m[0]);
            row.set("oldpermitem", m[1]);
            row.set("newentity", m[2]);
            row.set("newpermitem", m[3]);
            EntityStore.put(UPGRADE_ENTITY, row);
            processInfo.append(m[0]).append('.').append(m[1]).append(" -> ")
                    .append(m[2]).append('.').append(m[3]).append(System.lineSeparator());
        }
        return new PermResult(true);
    }
}
