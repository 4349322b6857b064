/*
 * Maps a tax-source entity id to the extra fields loaded with it. getFiledsByEntityId scans the
 * constants in order and falls back to an empty string, so its result is never null.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * Extra fields to select for a tax-source entity besides its own plain fields (entries, basedata).
 */
public enum BaseDataFieldEnums {
    /** 房产税从租计征：出租明细分录 */
    FCS_HIRE_SUM("tcret_pbt_fcs_hire_sum", "rententryentity");

    private final String entityId;
    private final String fields;

    BaseDataFieldEnums(String entityId, String fields) {
        this.entityId = entityId;
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFields() {
        return fields;
    }

    /**
     * @return comma-separated fields, or "" when the entity needs none
     */
    public static String getFiledsByEntityId(String entityId) {
        for (BaseDataFieldEnums value : values()) {
            // The constant's own entityId is the receiver of equals, so a null argument gives ""
            // instead of throwing.
            if (value.entityId.equals(entityId)) {
                return value.fields;
            }
        }
        return "";
    }
}
