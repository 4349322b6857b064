/*
 * Maps a ccxws declare type code to the tax-source form ids loaded for it. The two stamp-duty
 * types share the same form. getFormIdByType returns "" rather than null for other types.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Business type of a ccxws declaration to the tax-source forms collected with it.
 */
public enum CcxwsSourceInfoEnums {
    /** 印花税 */
    YHS(DeclareTypeEnum.YHS.getCode(), "tcret_yhs_tax_source_info"),
    /** 印花税合并申报 */
    YHSHB(DeclareTypeEnum.CCXWS_YHSHB.getCode(), "tcret_yhs_tax_source_info");

    private final String type;
    private final String formIds;

    CcxwsSourceInfoEnums(String type, String formIds) {
        this.type = type;
        this.formIds = formIds;
    }

    public String getType() {
        return type;
    }

    public String getFormIds() {
        return formIds;
    }

    /**
     * @return comma-separated form ids, or "" for a business type without tax-source forms
     */
    public static String getFormIdByType(String type) {
        for (CcxwsSourceInfoEnums value : values()) {
            // value.type is a DeclareTypeEnum code fixed when the class loads; a null argument
            // matches nothing and gives "".
            if (value.type.equals(type)) {
                return value.formIds;
            }
        }
        return "";
    }
}
