/*
 * Forwards the deletion of source bills to TaxsourceBusiness and converts the type name into a
 * TaxSourceTypeEnum constant; Enum.valueOf throws IllegalArgumentException for an unknown name and
 * NullPointerException for null.
 */
package kd.taxc.tsate.mservice.taxsource;

import java.util.List;

import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

public class TaxsourceMServiceImpl {

    /**
     * 删除来源单据触发
     *
     * @param taxsourceBillIds 来源单据id集合
     * @param taxsourceTypeEnumName {@link kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum} 名称
     */
    public static void afterDeleteOriginBillSource(List<Long> taxsourceBillIds, String taxsourceTypeEnumName) {
        TaxsourceBusiness.afterDeleteOriginBillSource(taxsourceBillIds, TaxSourceTypeEnum.valueOf(taxsourceTypeEnumName));
    }

}
