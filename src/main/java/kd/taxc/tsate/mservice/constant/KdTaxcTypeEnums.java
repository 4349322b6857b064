/*
 * Looks up a tax type code from a flag string: each constant pairs a flag with a code, and
 * getTaxTypeByFlag scans all constants for a case-insensitive flag match.
 */
package kd.taxc.tsate.mservice.constant;

/**
 * <p>印花税申报类型与税种的对应关系</p>
 */
public enum KdTaxcTypeEnums {
    //月申报
    YHS_MOUNTH("yhs_month", "yhsyb"),
    //年申报
    YHS_YEAR("yhs_year", "yhsyb"),
    //单次申报
    YHS_SINGLE("yhs_single", "yhscb"),
    //季度申报
    YHS_SEASON("yhs_season", "yhsyb");
    private String flag;
    private String taxType;

    KdTaxcTypeEnums(String flag, String taxType) {
        this.flag = flag;
        this.taxType = taxType;
    }

    public String getFlag() {
        return flag;
    }

    public String getTaxType() {
        return taxType;
    }

    /**
     * Month, year and season flags all give "yhsyb" and "yhs_single" gives "yhscb". An unknown or
     * null flag matches nothing and returns an empty string.
     */
    public static String getTaxTypeByFlag(String flag) {
        for (KdTaxcTypeEnums value : KdTaxcTypeEnums.values()) {
            if (value.getFlag().equalsIgnoreCase(flag)) {
                return value.getTaxType();
            }
        }
        return "";
    }
}
