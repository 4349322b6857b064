/*
 * Translates the taxtype text of a summary row into a declare type code, matching without regard
 * to case. An unknown or null taxtype yields "", which the caller must treat as no mapping.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Tax type of a ZWY ccxws summary row (tcret_ccxws_zb_hb.taxtype) to the declare type.
 */
public enum CcxwsTypeEnums {
    /** 印花税；按纳税期限再细分 */
    YHS("yhs", "yhs"),
    /**
     * Unlike YHS, each of these maps straight to a DeclareTypeEnum code.
     */
    FCS("fcs", DeclareTypeEnum.CCXWS_FCS.getCode()),
    CZTDSYS("cztdsys", DeclareTypeEnum.CCXWS_CZTDSYS.getCode()),
    CCS("ccs", DeclareTypeEnum.CCXWS_CCS.getCode()),
    TDZZS("tdzzs", DeclareTypeEnum.CCXWS_TDZZS.getCode()),
    HBS("hbs", DeclareTypeEnum.TCEPT.getCode()),
    SZYS("szys", DeclareTypeEnum.SZYS.getCode());

    private final String zwType;
    private final String type;

    CcxwsTypeEnums(String zwType, String type) {
        this.zwType = zwType;
        this.type = type;
    }

    public String getZwType() {
        return zwType;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the declare type, or "" for an unknown tax type
     */
    public static String getTypeByZwType(String zwType) {
        for (CcxwsTypeEnums value : values()) {
            // equalsIgnoreCase lets "FCS" and "fcs" map alike; null never matches.
            if (value.zwType.equalsIgnoreCase(zwType)) {
                return value.type;
            }
        }
        return "";
    }
}
