/*
 * Lower-case codes for period lengths; only the forward mapping exists, so a stored code must be
 * compared with getCode().
 */
package kd.taxc.tsate.common.enums;

/**
 * Length of a tax period.
 */
public enum TaxPeriodType {
    MONTH("month"),
    SEASON("season"),
    HALFYEAR("halfyear"),
    YEAR("year"),
    SINGLE("single");

    private final String code;

    TaxPeriodType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
