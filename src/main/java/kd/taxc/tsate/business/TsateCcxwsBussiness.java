/*
 * Groups the sub-tax types of ccxws declaration rows by declaration id. One query fetches every
 * row for the given ids. Each row's taxtype text is converted to a TaxEnum by name, and rows whose
 * text matches no constant are dropped.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * Sub-taxes of property and behaviour tax (ccxws) declarations, from tcret_ccxws_zb_hb.
 */
public class TsateCcxwsBussiness {

    /**
     * Declaration id (as passed) to the sub-taxes found in its ccxws rows; ids without rows are
     * absent. A row's taxtype is matched to the TaxEnum of the same name, ignoring case.
     */
    public static Map<String, Set<TaxEnum>> queryCcxwsSbbTaxType2(List<String> sbbIds) {
        Map<String, Set<TaxEnum>> result = new HashMap<>(8);
        if (sbbIds == null || sbbIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype",
                new QFilter[]{new QFilter("sbbid", "in", new ArrayList<>(sbbIds))});
        for (DynamicObject row : rows) {
            TaxEnum taxEnum = toTaxEnum(row.getString("taxtype"));
            if (taxEnum == null) {
                continue;
            }
            // LinkedHashSet collapses a sub-tax repeated for one declaration and keeps the order
            // in which the rows were returned.
            result.computeIfAbsent(row.getString("sbbid"), k -> new LinkedHashSet<>()).add(taxEnum);
        }
        return result;
    }

    private static TaxEnum toTaxEnum(String taxType) {
        if (taxType == null) {
            return null;
        }
        // This is a linear scan over all constants. The text is trimmed and compared without case,
        // so surrounding spaces or a different case still match a constant's name. Null or unknown
        // text gives null, and the caller skips the row.
        for (TaxEnum value : TaxEnum.values()) {
            if (value.name().equalsIgnoreCase(taxType.trim())) {
                return value;
            }
        }
        return null;
    }
}
