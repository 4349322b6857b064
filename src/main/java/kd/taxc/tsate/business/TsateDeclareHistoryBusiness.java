/*
 * Chooses which of an org's suppliers fetches opening or history declaration data. It walks a
 * fixed preference list and takes the first supplier the org has.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Which supplier downloads opening ("0") or history ("1") declaration data.
 */
public class TsateDeclareHistoryBusiness {

    /** suppliers whose services download opening/history data, in order of preference */
    private static final List<SupplierEnum> SUPPORTED = Arrays.asList(SupplierEnum.QXY, SupplierEnum.YZF, SupplierEnum.ZWY);

    /**
     * First supplier (in order of preference) of the org's suppliers that downloads the data;
     * null when none.
     */
    public static SupplierEnum selectSupportSupplierFirst(Set<SupplierEnum> suppliers, String declareDataType, DeclareTypeEnum declareType) {
        if (suppliers == null || suppliers.isEmpty() || declareType == null) {
            return null;
        }
        // Beyond the null check on the declare type, the result depends only on the set. {ZWY,
        // YZF} gives YZF, and a set with none of the three gives null.
        for (SupplierEnum supplier : SUPPORTED) {
            if (suppliers.contains(supplier)) {
                return supplier;
            }
        }
        return null;
    }
}
