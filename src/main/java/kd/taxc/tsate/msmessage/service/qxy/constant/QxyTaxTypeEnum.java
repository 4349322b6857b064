/*
 * Maps each internal declaration type to the code the external tax service uses for it, and looks
 * a constant up by declaration type, by declaration type code, or by service code. Every lookup
 * scans the constants in declaration order, returns the first match, and returns null when nothing
 * matches. Service codes are not unique. "BDA0610606" is shared by three VAT general-taxpayer
 * constants, "cbData" by three financial report constants, "ZDSY" by the monthly and quarterly
 * key-tax-source constants, and "BDA0610994" by the two annual income tax constants. A reverse
 * lookup therefore resolves only to the first of each group.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum QxyTaxTypeEnum {
    /**
     * 增值税一般纳税人
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR,"BDA0610606"),

    /**
     * 增值税小规模纳税人
     */
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR,"BDA0610611"),

    /**
     * 企业所得税季报
     */
    QYSDSJB(DeclareTypeEnum.QYSDSJB,"BDA0611159"),

    /**
     * 印花税
     */
    YHS(DeclareTypeEnum.YHS,"BDA0610794"),

    /**
     * 印花税（合并）
     */
    CCXWS_YHSHB(DeclareTypeEnum.CCXWS_YHSHB,"BDA0610794HB"),
    /**
     * 房产税
     */
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS,"BDA0610791"),

    /**
     * 城镇土地使用税
     */
    CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS, "BDA0610790"),
    /**
     * 房产税及城镇土地使用税
     */
    FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS, "BDA0000000"),
    /**
     * 车船税
     */
    CCXWS_CCS(DeclareTypeEnum.CCXWS_CCS,"BDA0610005"),
    /**
     * 中介机构信息采集表
     */
    FR0003(DeclareTypeEnum.FR0003,"cbData"),
    /**
     * 一般企业财务会计报表
     */
    FR0001(DeclareTypeEnum.FR0001,"cbData"),
    /**
     * 小企业财务报表
     */
    FR0002(DeclareTypeEnum.FR0002,"cbData"),
    /**
     * 增值税一般纳税人（汇总）
     */
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ,"BDA0610606"),

    /**
     * 其它税费-附征税费
     */
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB,"BDA0611054"),


    /**
     * 其它税费-通用申报表
     */
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB,"BDA0610100"),

    /**
     * 文化事业建设费
     */
    WHSYJSF(DeclareTypeEnum.WHSYJSF,"BDA0610334"),

    /**
     * 环保税
     */
    HBS(DeclareTypeEnum.TCEPT,"BDA0610980"),

    /**
     * 残保金报表（征收标准）
     */
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ,"BDA0610857"),
    /**
     * 消费税附加费
     */
    XFSJFJ(DeclareTypeEnum.XFSJFJ,"BDA0611111"),

    /**
     * 重点税源（月度）
     */
    ZDSY_YD(DeclareTypeEnum.ZDSYBS_YD,"ZDSY"),

    /**
     * 重点税源（季度）
     */
    ZDSY_JD(DeclareTypeEnum.ZDSYBS_JD,"ZDSY"),

    /**
     * 增值税一般纳税人汇总（总机构）
     */
    ZZSYBNSR_HZ_ZJG(DeclareTypeEnum.ZZSYBNSR_HZ_ZJG,"BDA0610606"),

    /**
     * 土地增值税
     */
    CCXWS_TDZZS(DeclareTypeEnum.CCXWS_TDZZS,"BDA0610683"),

    /**
     * 水资源税
     */
    CCXWS_SZYS(DeclareTypeEnum.SZYS,"BDA0610987"),

    /**
     * 代扣代缴
     */
    DKDJ(DeclareTypeEnum.DKDJ,"BDA0610069"),
    /**
     * 企业所得税扣缴
     */
    KJQYSDS(DeclareTypeEnum.KJQYSDS,"BDA0610070"),
    /**
     * 企业所得税年报
     */
    QYSDSNB(DeclareTypeEnum.QYSDSNB,"BDA0610994"),

    /**
     * 企业所得税年报（分支机构）
     */
    QYSDSNB_FZJG(DeclareTypeEnum.QYSDSNB_FZJG,"BDA0610994")


    ;

    /**
     * Internal declaration type for this constant. Lookups compare it by identity, which works
     * because enum constants are singletons.
     */
    private final DeclareTypeEnum declareType;
    /**
     * Code sent to the external service. Several constants share one code, so it does not identify
     * a constant on its own.
     */
    private final String qxyCode;

    QxyTaxTypeEnum(DeclareTypeEnum declareType,String code){
        qxyCode = code;
        this.declareType = declareType;

    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    /**
     * Resolves the code through DeclareTypeEnum.valueOfCode and then searches by type. The result
     * is null whenever that resolution yields a type no constant here carries.
     */
    public static QxyTaxTypeEnum valueOfDeclareTypeCode(String declareTypeCode){
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
        return valueOfDeclareType(declareType);
    }

    public static QxyTaxTypeEnum valueOfDeclareType(DeclareTypeEnum declareType){
        // The first constant in declaration order wins. Every constant holds a non-null
        // DeclareTypeEnum, so a null argument matches nothing and yields null.
        Optional<QxyTaxTypeEnum> op = Arrays.stream(QxyTaxTypeEnum.values()).filter(item -> item.declareType == declareType).findFirst();
        return op.isPresent()? op.get() : null;
    }

    public static QxyTaxTypeEnum valueOfQxyCode(String code){
        // A null code never equals a stored code, so it yields null. For a shared code the
        // earliest declared constant is returned, e.g. "BDA0610606" gives ZZSYBNSR and "cbData"
        // gives FR0003.
        Optional<QxyTaxTypeEnum> op  = Arrays.stream(QxyTaxTypeEnum.values()).filter(item -> item.qxyCode.equals(code)).findFirst();
        return op.isPresent()? op.get() : null;
    }

}
