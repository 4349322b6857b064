/*
 * Pairs each declaration type with the string key under which its data travels in an uploaded
 * payload, and resolves either side back to a constant by scanning the constants in declaration
 * order. Several constants share one key: the three FR constants share "cbData", three others
 * share "ybData", and both ZDSY constants share "zdsyData". A lookup by key therefore returns only
 * the earliest declared of them. Declaration types are distinct across the shown constants, so a
 * lookup by type finds at most one.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * @Description 企享云上传报文代码枚举类
 */
public enum QxyBwTypeEnum {

    /**
     * 增值税一般纳税人
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR,"ybData"),
    /**
     * 增值税小规模纳税人
     */
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR,"xgmData"),
    /**
     * 企业所得税季报
     */
    QYSDSJB(DeclareTypeEnum.QYSDSJB,"sdsData"),
    /**
     * 印花税
     */
    YHS(DeclareTypeEnum.YHS,"yhsData"),
    /**
     * 财行税合并申报-印花税
     */
    YHSHB(DeclareTypeEnum.CCXWS_YHSHB,"yhshbData"),
    /**
     * 财行税合并申报-房产税、城镇土地使用税
     */
    FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS,"ccxwshbData"),
    /**
     * 房产税
     */
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS,"fcsData"),
    /**
     * 城镇土地使用税
     */
    CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS,"cztdsData"),
    /**
     * 财务报表
     */
    FR0003(DeclareTypeEnum.FR0003,"cbData"),
    /**
     * 财务报表
     */
    FR0001(DeclareTypeEnum.FR0001,"cbData"),
    /**
     * 财务报表
     */
    FR0002(DeclareTypeEnum.FR0002,"cbData"),
    /**
     * ZZSYBNSR_YBHZ reuses "ybData" from ZZSYBNSR, so valueOfQxyCode("ybData") yields ZZSYBNSR,
     * which is declared earlier.
     */
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ,"ybData"),
    /**
     * 通用申报表
     */
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB,"ghjfData"),
    /**
     * 非税收入通用申报表
     */
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB,"fssrTysbData"),
    /**
     * 文化事业建设费
     */
    WHSYJSF(DeclareTypeEnum.WHSYJSF,"whsyjsfData"),
    /**
     * 环保税
     */
    HBS(DeclareTypeEnum.TCEPT,"hbsData"),
    /**
     * 消费税及附加
     */
    XFSJFJ(DeclareTypeEnum.XFSJFJ,"xfsData"),
    /**
     * 残疾人就业保障金
     */
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ,"cbjData"),
    /**
     * 重点税源-月度
     */
    ZDSY_YD(DeclareTypeEnum.ZDSYBS_YD, "zdsyData"),
    /**
     * 重点税源-季度
     */
    ZDSY_JD(DeclareTypeEnum.ZDSYBS_JD, "zdsyData"),
    /**
     * 增值税一般纳税人-集团总机构汇总纳税人
     */
    ZZSYBNSR_HZ_ZJG(DeclareTypeEnum.ZZSYBNSR_HZ_ZJG,"ybData"),
    /**
     * 车船税
     */
    CCS(DeclareTypeEnum.CCXWS_CCS,"ccsData"),
    /**
     * 土地增值税
     */
    CCXWS_TDZZS(DeclareTypeEnum.CCXWS_TDZZS,"tdzzsData"),
    /**
     * 水资源税
     */
    CCXWS_SZYS(DeclareTypeEnum.SZYS,"szyData"),
    /**
     * 代扣代缴
     */
    DKDJ(DeclareTypeEnum.DKDJ, "zzsDkdjData"),
    /**
     * 扣缴企业所得税
     */
    KJQYSDS(DeclareTypeEnum.KJQYSDS, "sdsDkdjData"),
    /**
     * 企业所得税年报
     */
    QYSDSNB(DeclareTypeEnum.QYSDSNB, "hsqjData"),
    /**
     * 企业所得税年报-分支机构
     */
    QYSDSNB_FZJG(DeclareTypeEnum.QYSDSNB_FZJG, "hsqjFjgData");

    /**
     * Both fields are set once in the constructor; declareType is compared by identity in
     * valueOfDeclareType, and code by equals in valueOfQxyCode.
     */
    private final DeclareTypeEnum declareType;
    private final String code;

    QxyBwTypeEnum(DeclareTypeEnum declareType, String code) {
        this.code = code;
        this.declareType = declareType;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the constant holding the same enum instance as the argument, or null when none
     * matches, including for a null argument.
     */
    public static QxyBwTypeEnum valueOfDeclareType(DeclareTypeEnum declareType){
        Optional<QxyBwTypeEnum> op = Arrays.stream(QxyBwTypeEnum.values()).filter(item -> item.declareType == declareType).findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * Returns the first constant in declaration order whose key equals the argument, so "cbData"
     * yields FR0003 rather than FR0001 or FR0002; an unknown or null code gives null.
     */
    public static QxyBwTypeEnum valueOfQxyCode(String code){
        Optional<QxyBwTypeEnum> op = Arrays.stream(QxyBwTypeEnum.values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
