/*
 * Tax categories with fixed ids; valueOfId turns a stored id back into a constant, or null when
 * none matches.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * Tax categories (bd_taxcategory) that carry tax source data; id is the preset row id, the same
 * as the sibling module's tax category id and declared base tax code.
 */
public enum TaxCategoryEnum {
    FCS(7L),
    CZTDSYS(8L),
    CCS(11L),
    HBS(12L);

    private final Long id;

    TaxCategoryEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public static TaxCategoryEnum valueOfId(Long id) {
        for (TaxCategoryEnum e : values()) {
            // Compared by value through Long.equals; a null or unknown id returns null.
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
