package kd.taxc.tsate.common.constant.taxsource;

/**
 * Tax categories (bd_taxcategory) that carry tax source data; id is the preset row id.
 */
public enum TaxCategoryEnum {
    FCS(1001L, "fcs"),
    CZTDSYS(1002L, "cztdsys"),
    CCS(1003L, "ccs"),
    HBS(1004L, "hbs");

    private final Long id;
    private final String shortNumber;

    TaxCategoryEnum(Long id, String shortNumber) {
        this.id = id;
        this.shortNumber = shortNumber;
    }

    public Long getId() {
        return id;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public static TaxCategoryEnum valueOfId(Long id) {
        for (TaxCategoryEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Name of the constant whose short number is the given one (case ignored), or "" if none.
     */
    public static String getEnumNameByShortNumber(String shortNumber) {
        for (TaxCategoryEnum e : values()) {
            if (e.shortNumber.equalsIgnoreCase(shortNumber)) {
                return e.name();
            }
        }
        return "";
    }
}
