// Stand-in for the sibling tax module's tax categories kd.taxc.bdtaxr.common.enums.TaxCategoryEnum.
package kd.taxc.bdtaxr.common.enums;

public enum TaxCategoryEnum {
    ZZS(1L, "zzs"),
    XFS(2L, "xfs"),
    QYSDS(3L, "qysds"),
    FCS(7L, "fcs"),
    CZTDSYS(8L, "cztdsys"),
    YHS(9L, "yhs"),
    CCS(11L, "ccs"),
    HBS(12L, "hbs"),
    WHSYJSF(16L, "whsyjsf");

    private final Long id;
    private final String shortNumber;

    TaxCategoryEnum(Long id, String shortNumber) {
        this.id = id;
        this.shortNumber = shortNumber;
    }

    /**
     * Name of the constant whose short number (or id) is the given text, case ignored. Text that
     * names no category is given back unchanged ("" for null), so callers can still build keys.
     */
    public static String getEnumNameByShortNumber(String shortNumber) {
        if (shortNumber == null) {
            return "";
        }
        for (TaxCategoryEnum e : values()) {
            if (e.shortNumber.equalsIgnoreCase(shortNumber) || e.name().equalsIgnoreCase(shortNumber)
                    || String.valueOf(e.id).equals(shortNumber)) {
                return e.name();
            }
        }
        return shortNumber;
    }
}
