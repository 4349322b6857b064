/*
 * Links each tax-source item type to the voucher code used when collecting it and to the tax
 * category it belongs to. The lookup by item type scans the constants in declaration order. The
 * lookup by tax category id returns the code of the first constant in that category.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;

import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

/**
 * @Description 企享云税源采集凭证代码
 */
public enum QxySypzdmEnum {

    /**
     * 房产税
     */
    FCJCXX("BDA0610791SYCJ", TaxSourceTypeEnum.FCJCXX, TaxCategoryEnum.FCS),
    /**
     * Constants in the same category share one code (both FCS entries, both CCS entries and all
     * three HBS entries), so getPzdmByTaxtypeId returns the same result whichever of them matches
     * first.
     */
    FCCZXX("BDA0610791SYCJ", TaxSourceTypeEnum.FCCZXX, TaxCategoryEnum.FCS),
    /**
     * 城镇土地使用税
     */
    TDSYXX("BDA0610790SYCJ", TaxSourceTypeEnum.TDSYXX, TaxCategoryEnum.CZTDSYS),
    /**
     * 车船税
     */
    CLSYXX("BDA0610005SYCJ", TaxSourceTypeEnum.CLSYXX, TaxCategoryEnum.CCS),
    CBSYXX("BDA0610005SYCJ", TaxSourceTypeEnum.CBSYXX, TaxCategoryEnum.CCS),
    /**
     * 环保税
     */
    DQWRSYXX("BDA0610980SYCJ", TaxSourceTypeEnum.DQWRSYXX, TaxCategoryEnum.HBS),
    GTFWSYXX("BDA0610980SYCJ", TaxSourceTypeEnum.GTFWSYXX, TaxCategoryEnum.HBS),
    ZSSYXX("BDA0610980SYCJ", TaxSourceTypeEnum.ZSSYXX, TaxCategoryEnum.HBS);
    /**
     * 凭证代码
     */
    private String pzdm;

    /**
     * 税源事项枚举
     */
    private TaxSourceTypeEnum taxSourceTypeEnum;
    /**
     * 税种枚举
     */
    private TaxCategoryEnum taxCategoryEnum;

    QxySypzdmEnum(String pzdm, TaxSourceTypeEnum taxSourceTypeEnum, TaxCategoryEnum taxCategoryEnum) {
        this.pzdm = pzdm;
        this.taxSourceTypeEnum = taxSourceTypeEnum;
        this.taxCategoryEnum = taxCategoryEnum;
    }


    public TaxCategoryEnum getTaxCategoryEnum() {
        return taxCategoryEnum;
    }

    public String getPzdm() {
        return pzdm;
    }

    public TaxSourceTypeEnum getTaxSourceTypeEnum() {
        return taxSourceTypeEnum;
    }

    /**
     * Compares by identity and returns null when no constant has the given item type, or when the
     * argument is null.
     */
    public static QxySypzdmEnum valueOfTaxsourceType(TaxSourceTypeEnum taxSourceTypeEnum) {
        return Arrays.stream(QxySypzdmEnum.values()).filter(e -> e.getTaxSourceTypeEnum() == taxSourceTypeEnum).findFirst().orElse(null);
    }

    /**
     * The argument is unboxed on every comparison, so null throws NullPointerException; an id that
     * matches no category returns null.
     */
    public static String getPzdmByTaxtypeId(Long taxtypeId) {
        for (QxySypzdmEnum item : QxySypzdmEnum.values()) {
            // Comparing the primitive long values avoids comparing boxed references, which could
            // differ for equal ids.
            if (item.getTaxCategoryEnum().getId().longValue() == taxtypeId.longValue()) {
                return item.getPzdm();
            }
        }
        return null;
    }
}
