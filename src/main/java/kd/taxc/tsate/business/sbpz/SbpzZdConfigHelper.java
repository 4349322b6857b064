/*
 * Finds which declarations a downloaded tax voucher should link to automatically, and decides
 * whether the link is made in append mode. zdSbbIds queries tpo_declare_base by the voucher's org
 * and exact tax period, narrowed by declare type when the voucher carries one. zdSbbZjMode looks
 * at the other vouchers already linked to a chosen declaration in tsate_sbpz_admin.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which declaration (tpo_declare_base) a downloaded voucher links to automatically.
 */
public class SbpzZdConfigHelper {

    /**
     * Declarations of the voucher's org and tax period, of its declare type when it has one.
     */
    public static List<Long> zdSbbIds(DynamicObject sbpz) {
        List<Long> ids = new ArrayList<>();
        // Without an org or both period dates nothing can be matched, so an empty, mutable list is
        // returned and no query runs.
        if (sbpz == null || sbpz.getDynamicObject("org") == null || sbpz.getDate("skssqq") == null || sbpz.getDate("skssqz") == null) {
            return ids;
        }
        QFilter filter = new QFilter("org", "=", sbpz.getDynamicObject("org").getLong("id"));
        filter.and(new QFilter("skssqq", "=", sbpz.getDate("skssqq")));
        filter.and(new QFilter("skssqz", "=", sbpz.getDate("skssqz")));
        // declaretype holds the declare type number (SbpzRecordSaveUtils sets the text)
        Object declareType = sbpz.get("declaretype");
        String typeNumber = declareType instanceof DynamicObject ? ((DynamicObject) declareType).getString("number")
                : (declareType == null ? null : declareType.toString().trim());
        // A missing or blank type leaves the filter at org plus period, so every declaration of
        // that period matches.
        if (typeNumber != null && !typeNumber.isEmpty()) {
            filter.and(new QFilter("templatetype.number", "=", typeNumber));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tpo_declare_base", "id", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Append mode when another voucher of a different voucher type is already linked to the
     * declaration (a declaration keeps one voucher per type).
     */
    public static Boolean zdSbbZjMode(DynamicObject sbpz, DynamicObject declareBase) {
        if (sbpz == null || declareBase == null) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("sbbid", "=", declareBase.getLong("id"));
        // The voucher itself is excluded, so relinking it never counts against itself.
        filter.and(new QFilter("id", "!=", sbpz.getLong("id")));
        DynamicObjectCollection linked = QueryServiceHelper.query("tsate_sbpz_admin", "id,pztype", new QFilter[]{filter});
        for (DynamicObject other : linked) {
            // Objects.equals treats two null types as the same type. Example: the voucher has type
            // A and the declaration already holds a type B voucher, giving TRUE; if only another
            // type A voucher is linked, the result is FALSE.
            if (!Objects.equals(other.getString("pztype"), sbpz.getString("pztype"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
