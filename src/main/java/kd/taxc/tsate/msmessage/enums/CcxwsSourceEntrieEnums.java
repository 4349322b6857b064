/*
 * Describes, per tax-source entity, the entry whose rows go into the message: the entry number,
 * the fields to copy and which of them are amounts. getSourceEntrieInfo returns null for an entity
 * without such an entry, so a caller copies rows only after a null check.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * Entry (sub-table) of a tax-source entity whose rows are copied into the message, with the fields
 * to copy and those of them that are amounts.
 */
public enum CcxwsSourceEntrieEnums {
    /** 房产税从租计征：出租明细 */
    FCS_HIRE_SUM("tcret_pbt_fcs_hire_sum", "rententryentity", "hirearea", "hirearea");

    private final String entityId;
    private final String entriesNumber;
    private final String fields;
    private final String decimalFields;

    CcxwsSourceEntrieEnums(String entityId, String entriesNumber, String fields, String decimalFields) {
        this.entityId = entityId;
        this.entriesNumber = entriesNumber;
        this.fields = fields;
        this.decimalFields = decimalFields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntriesNumber() {
        return entriesNumber;
    }

    public String getFields() {
        return fields;
    }

    public String getDecimalFields() {
        return decimalFields;
    }

    /**
     * @return the entry of the entity, or null when it has none to copy
     */
    public static CcxwsSourceEntrieEnums getSourceEntrieInfo(String entityId) {
        for (CcxwsSourceEntrieEnums value : values()) {
            // A null entity id matches nothing and returns null, the same as an unknown one.
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }
}
