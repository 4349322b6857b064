/*
 * Maps declaration types to collection item codes for the gxsj channel, matched by the
 * DeclareTypeEnum code passed to valueOfTaxType; several types share a code, and types with no row
 * give null.
 */
package kd.taxc.tsate.common.enums.gxdzsj;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Declaration type to the collection item code (zsxmDm) of the gxsj channel.
 */
public enum ZsxmDmEnum {
    /**
     * All four value-added declaration types map to "10101", and QYSDSJB and QYSDSNB both map to
     * "10104", so a code alone does not identify the declaration type.
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, "10101"),
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ, "10101"),
    ZZSYBNSR_HZ_ZJG(DeclareTypeEnum.ZZSYBNSR_HZ_ZJG, "10101"),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR, "10101"),
    XFSJFJ(DeclareTypeEnum.XFSJFJ, "10102"),
    QYSDSJB(DeclareTypeEnum.QYSDSJB, "10104"),
    QYSDSNB(DeclareTypeEnum.QYSDSNB, "10104"),
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS, "10110"),
    YHS(DeclareTypeEnum.YHS, "10111"),
    CCXWS_CZTDSYS(DeclareTypeEnum.CCXWS_CZTDSYS, "10112"),
    CCXWS_TDZZS(DeclareTypeEnum.CCXWS_TDZZS, "10113"),
    CCXWS_CCS(DeclareTypeEnum.CCXWS_CCS, "10114"),
    TCEPT(DeclareTypeEnum.TCEPT, "10121"),
    SZYS(DeclareTypeEnum.SZYS, "10107"),
    WHSYJSF(DeclareTypeEnum.WHSYJSF, "30217"),
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ, "30218");

    private final DeclareTypeEnum declareType;
    private final String zsxmDm;

    ZsxmDmEnum(DeclareTypeEnum declareType, String zsxmDm) {
        this.declareType = declareType;
        this.zsxmDm = zsxmDm;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    /**
     * Exact, case-sensitive match on the linked type's code; "qysdsnb_fzjg" has no row and returns
     * null.
     */
    public static ZsxmDmEnum valueOfTaxType(String declareTypeCode) {
        for (ZsxmDmEnum e : values()) {
            if (e.declareType.getCode().equals(declareTypeCode)) {
                return e;
            }
        }
        return null;
    }
}
