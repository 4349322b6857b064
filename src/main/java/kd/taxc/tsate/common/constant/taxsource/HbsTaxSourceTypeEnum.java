/*
 * Maps environmental-tax pollutant categories to tax source types. Each constant takes its typeId
 * from TaxSourceTypeEnum, so DQWRW carries 2006 from DQWRSYXX. getByName finds a constant by the
 * provider's category name.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * Pollutant categories of the environmental tax: category name as the provider returns it,
 * tax source type id and category number.
 */
public enum HbsTaxSourceTypeEnum {
    /**
     * The type id is read from TaxSourceTypeEnum when this enum initialises, so changing that id
     * changes it here as well.
     */
    DQWRW("大气污染物", TaxSourceTypeEnum.DQWRSYXX.getId(), "101"),
    SWRW("水污染物", TaxSourceTypeEnum.SWRSYXX.getId(), "102"),
    GTFW("固体废物", TaxSourceTypeEnum.GTFWSYXX.getId(), "103"),
    ZS("噪声", TaxSourceTypeEnum.ZSSYXX.getId(), "104");

    private final String name;
    private final Long typeId;
    private final String typeNumber;

    HbsTaxSourceTypeEnum(String name, Long typeId, String typeNumber) {
        this.name = name;
        this.typeId = typeId;
        this.typeNumber = typeNumber;
    }

    public String getName() {
        return name;
    }

    public Long getTypeId() {
        return typeId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public static HbsTaxSourceTypeEnum getByName(String name) {
        for (HbsTaxSourceTypeEnum e : values()) {
            // Exact string compare: a name with extra spaces, or null, matches nothing and null is
            // returned.
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
