/*
 * Maps declaration types to voucher kind codes for the gxsj channel. valueOfTaxType takes a
 * DeclareTypeEnum code, not a constant name, and scans the rows in order, comparing through the
 * linked declare type's getCode().
 */
package kd.taxc.tsate.common.enums.gxdzsj;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Declaration type to the voucher kind code (yzpzzlDm) of the gxsj channel.
 */
public enum YzpzzlDmEnum {
    /**
     * Three value-added declaration types share one voucher code, so this mapping cannot be
     * reversed to a single declare type.
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, "BDA0610606"),
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ, "BDA0610606"),
    ZZSYBNSR_HZ_ZJG(DeclareTypeEnum.ZZSYBNSR_HZ_ZJG, "BDA0610606"),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR, "BDA0610611"),
    QYSDSJB(DeclareTypeEnum.QYSDSJB, "BDA0611159"),
    QYSDSNB(DeclareTypeEnum.QYSDSNB, "BDA0610994"),
    YHS(DeclareTypeEnum.YHS, "BDA0610794"),
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS, "BDA0610791"),
    CCXWS_CZTDSYS(DeclareTypeEnum.CCXWS_CZTDSYS, "BDA0610790"),
    CCXWS_CCS(DeclareTypeEnum.CCXWS_CCS, "BDA0610005"),
    CCXWS_TDZZS(DeclareTypeEnum.CCXWS_TDZZS, "BDA0610683"),
    TCEPT(DeclareTypeEnum.TCEPT, "BDA0610980"),
    SZYS(DeclareTypeEnum.SZYS, "BDA0610987"),
    WHSYJSF(DeclareTypeEnum.WHSYJSF, "BDA0610334"),
    XFSJFJ(DeclareTypeEnum.XFSJFJ, "BDA0611111"),
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB, "BDA0610100"),
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB, "BDA0611054"),
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ, "BDA0610857");

    private final DeclareTypeEnum declareType;
    private final String yzpzzlDm;

    YzpzzlDmEnum(DeclareTypeEnum declareType, String yzpzzlDm) {
        this.declareType = declareType;
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    /**
     * Declaration types without a row, such as QYSDSNB_FZJG, TCVVT or the FR reports, give null;
     * for example "zzsybnsr_ybhz" yields ZZSYBNSR_YBHZ and so "BDA0610606", the same code ZZSYBNSR
     * gets.
     */
    public static YzpzzlDmEnum valueOfTaxType(String declareTypeCode) {
        for (YzpzzlDmEnum e : values()) {
            if (e.declareType.getCode().equals(declareTypeCode)) {
                return e;
            }
        }
        return null;
    }
}
