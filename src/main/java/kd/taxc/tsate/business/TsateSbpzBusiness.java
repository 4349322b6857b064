/*
 * Links voucher rows of tsate_sbpz_admin to a declaration id through sbbid, where 0 means
 * unlinked. zdSbb points one voucher at a declaration and, unless appending, first clears the link
 * on the other vouchers of the same pztype that already point at that declaration. releaseZdSbb
 * clears every link to the given declarations. Both stamp modifytime on each changed row and write
 * all of them in a single save call.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Links of downloaded declaration vouchers (tsate_sbpz_admin, field sbbid) to declarations.
 */
public class TsateSbpzBusiness {

    private static final String ENTITY = "tsate_sbpz_admin";

    /**
     * Links the voucher to the single declaration. Without append mode, the other vouchers of the
     * same voucher type linked to that declaration are released.
     */
    public static void zdSbb(long sbpzId, List<Long> sbbIds, Boolean appendMode) {
        // Exactly one declaration id is required: an empty list, or two ids such as [5, 6],
        // returns without loading or saving anything.
        if (sbbIds == null || sbbIds.size() != 1) {
            return;
        }
        Long sbbId = sbbIds.get(0);
        DynamicObject sbpz = BusinessDataServiceHelper.loadSingle(sbpzId, ENTITY);
        if (sbpz == null) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        // A null appendMode counts as false, so the release step runs unless append mode is
        // explicitly TRUE.
        if (!Boolean.TRUE.equals(appendMode)) {
            QFilter filter = new QFilter("sbbid", "=", sbbId);
            filter.and(new QFilter("id", "!=", sbpzId));
            DynamicObject[] linked = BusinessDataServiceHelper.load(ENTITY, "id,sbbid,pztype,modifytime", new QFilter[]{filter});
            for (DynamicObject other : linked) {
                // Only vouchers whose pztype equals the target's are released; a voucher of
                // another type linked to the same declaration keeps its link.
                if (java.util.Objects.equals(other.getString("pztype"), sbpz.getString("pztype"))) {
                    other.set("sbbid", 0L);
                    other.set("modifytime", new Date());
                    changed.add(other);
                }
            }
        }
        sbpz.set("sbbid", sbbId);
        sbpz.set("modifytime", new Date());
        changed.add(sbpz);
        // The released rows and the target row go into one save call, so the old links are cleared
        // together with the new one being set.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * Removes the voucher links to these (deleted) declarations.
     */
    public static void releaseZdSbb(List<Long> sbbIds) {
        if (sbbIds == null || sbbIds.isEmpty()) {
            return;
        }
        DynamicObject[] linked = BusinessDataServiceHelper.load(ENTITY, "id,sbbid,modifytime",
                new QFilter[]{new QFilter("sbbid", "in", new ArrayList<>(sbbIds))});
        if (linked == null || linked.length == 0) {
            return;
        }
        for (DynamicObject sbpz : linked) {
            sbpz.set("sbbid", 0L);
            sbpz.set("modifytime", new Date());
        }
        // The rows were loaded with only id, sbbid and modifytime, which are the only fields
        // changed before the save.
        SaveServiceHelper.save(linked);
    }
}
