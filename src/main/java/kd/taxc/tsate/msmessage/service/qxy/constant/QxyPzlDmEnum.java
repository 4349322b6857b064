/*
 * Chooses the voucher code the service uses for a declaration, from the declaration template code
 * and the tax period. Each constant lists the template codes it covers, the related tax types
 * (null for the financial-report and ZDSY constants), its code, and optionally the period codes it
 * is limited to. The date-based lookup derives a period code from the start and end dates and
 * hands it to the template-and-period lookup, which walks the constants in declaration order. The
 * string wrapper turns a missed lookup into an empty string.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * @Description 企享云凭证类代码
 */
public enum QxyPzlDmEnum {
    /**
     * ZZSYBNSR, ZZSYBNSR_YBHZ and ZZSYBNSR_HZ_ZJG cover different template codes but all resolve
     * to the same voucher code.
     */
    ZZSYBNSR(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR.getCode()),
            Collections.singletonList(DeclareTaxType.ZZS),
            "BDA0610606",
            null),
    ZZSYBNSR_YBHZ(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR_YBHZ.getCode()),
            Collections.singletonList(DeclareTaxType.ZZS),
            "BDA0610606",
            null),
    ZZSYBNSR_HZ_ZJG(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR_HZ_ZJG.getCode()),
            Collections.singletonList(DeclareTaxType.ZZS),
            "BDA0610606",
            null),
    ZZSXGMNSR(Collections.singletonList(DeclareTypeEnum.ZZSXGMNSR.getCode()),
            Collections.singletonList(DeclareTaxType.ZZS),
            "BDA0610611",
            null),
    QYSDSJB(Collections.singletonList(DeclareTypeEnum.QYSDSJB.getCode()),
            Collections.singletonList(DeclareTaxType.QYSDS),
            "BDA0611159",
            null),
    QYSDSNB(Collections.singletonList(DeclareTypeEnum.QYSDSNB.getCode()),
            Collections.singletonList(DeclareTaxType.QYSDS),
            "BDA0610994",
            null),
    QYSDSNB_FZJG(Collections.singletonList(DeclareTypeEnum.QYSDSNB_FZJG.getCode()),
            Collections.singletonList(DeclareTaxType.QYSDS),
            "BDA0610994",
            null),
    YHS(Collections.singletonList(DeclareTypeEnum.YHS.getCode()),
            Collections.singletonList(DeclareTaxType.YHS),
            "BDA0610794",
            null),
    /**
     * FCS and CZTDSYS each accept two codes, a base tax code and a template code, so either form
     * resolves to the same constant.
     */
    FCS(Arrays.asList(DeclareTaxType.FCS.getBaseTaxCode(), DeclareTypeEnum.CCXWS_FCS.getCode()),
            Collections.singletonList(DeclareTaxType.FCS),
            "BDA0610791", null),
    CZTDSYS(Arrays.asList(DeclareTaxType.CZTDSYS.getBaseTaxCode(), DeclareTypeEnum.CCXWS_CZTDSYS.getCode()),
            Collections.singletonList(DeclareTaxType.CZTDSYS),
            "BDA0610790", null),
    /**
     * CB_YB and CB_NB list the same five template codes and differ only in period: "month" or
     * "season" resolves to CB_YB, "year" passes CB_YB and reaches CB_NB, and any other period code
     * matches neither, giving null.
     */
    CB_YB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(),
            DeclareTypeEnum.FR0002.getCode(),
            DeclareTypeEnum.FR0003.getCode(),
            DeclareTypeEnum.FR0004.getCode(),
            DeclareTypeEnum.FR0011.getCode()),
            null,
            "CWBBSB",
            Arrays.asList("month", "season")),
    CB_NB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(),
            DeclareTypeEnum.FR0002.getCode(),
            DeclareTypeEnum.FR0003.getCode(),
            DeclareTypeEnum.FR0004.getCode(),
            DeclareTypeEnum.FR0011.getCode()),
            null,
            "CWBBNDSB",
            Collections.singletonList("year")),
    QTSF_FSSTYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_FSSTYSBB.getCode()),
            Collections.singletonList(DeclareTaxType.CZLJCLF),
            "BDA0611054",
            null),
    QTSF_TYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_TYSBB.getCode()),
            Arrays.asList(DeclareTaxType.GHJF, DeclareTaxType.GHCBJ, DeclareTaxType.SLJSJJ),
            "BDA0610100",
            null),
    WHSYJSF(Collections.singletonList(DeclareTypeEnum.WHSYJSF.getCode()),
            Collections.singletonList(DeclareTaxType.WHSYJSF),
            "BDA0610334",
            null),
    /**
     * XFSJFJ is the only constant outside the financial reports that is limited by period; a
     * period code other than "month" or "season" leaves its template code with no match.
     */
    XFSJFJ(Collections.singletonList(DeclareTypeEnum.XFSJFJ.getCode()),
            Collections.singletonList(DeclareTaxType.XFS),
            "BDA0611111",
            Arrays.asList("month", "season")),
    TOTF_CJRJYBZJ(Collections.singletonList(DeclareTypeEnum.TOTF_CJRJYBZJ.getCode()),
            Collections.singletonList(DeclareTaxType.CJRJYBZJ),
            "BDA0610857",
            null),
    HBS(Collections.singletonList(DeclareTypeEnum.TCEPT.getCode()),
            Collections.singletonList(DeclareTaxType.HBS),
            "BDA0610980",
            null),
    ZDSY(Arrays.asList(DeclareTypeEnum.ZDSYBS_YD.getCode(),
            DeclareTypeEnum.ZDSYBS_JD.getCode()),
            null,
            "ZDSY",
            null),
    CCS(Arrays.asList(DeclareTypeEnum.CCXWS_CCS.getCode(),
                    DeclareTypeEnum.TCVVT.getCode()),
            Collections.singletonList(DeclareTaxType.CCSYS),
            "BDA0610005",
            null),
    DKDJ(Collections.singletonList(DeclareTypeEnum.DKDJ.getCode()),
        Collections.singletonList(DeclareTaxType.DKDJ),
        "BDA0610069",
        null),
    KJQYSDS(Collections.singletonList(DeclareTypeEnum.KJQYSDS.getCode()),
        Collections.singletonList(DeclareTaxType.KJQYSDS),
        "BDA0610070",
        null);


    /**
     * templateTypes is non-null for every constant and is what the lookups match on; taxTypes is
     * only exposed through its getter and plays no part in the lookups here.
     */
    private final List<String> templateTypes;
    private final List<DeclareTaxType> taxTypes;
    private final String qxyCode;
    /**
     * A null list means the constant applies to every period; a non-null list limits it to the
     * period codes listed.
     */
    private final List<String> taxLimits;

    QxyPzlDmEnum(List<String> templateTypes,
                 List<DeclareTaxType> taxTypes,
                 String qxyCode,
                 List<String> taxLimits) {
        this.templateTypes = templateTypes;
        this.taxTypes = taxTypes;
        this.qxyCode = qxyCode;
        this.taxLimits = taxLimits;
    }

    public List<String> getTemplateTypes() {
        return templateTypes;
    }

    public List<DeclareTaxType> getTaxTypes() {
        return taxTypes;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    public List<String> getTaxLimits() {
        return taxLimits;
    }

    /**
     * 凭证类代码
     *
     * @param declareTypeCode 模版类型code
     * @param skssqq          起
     * @param skssqz          止
     * @return rst
     */
    public static String getQxyCodeBySsqAndTaxTypeCode(String declareTypeCode, Date skssqq, Date skssqz) {
        // Returns an empty string instead of null when no constant matches, for example an XFSJFJ
        // template code whose period code is outside that constant's list.
        QxyPzlDmEnum qxyPzlDmEnum = getBySsqAndTaxTypeCode(declareTypeCode, skssqq, skssqz);
        if (qxyPzlDmEnum == null) {
            return "";
        }
        return qxyPzlDmEnum.getQxyCode();
    }

    /**
     * The period code from DateUtils.getTaxLimit can match a limited constant only if it uses the
     * same strings as the taxLimits lists, such as "month", "season" or "year".
     */
    public static QxyPzlDmEnum getBySsqAndTaxTypeCode(String declareTypeCode, Date skssqq, Date skssqz) {
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit);
    }

    /**
     * The first constant in declaration order whose template list contains the code wins if it is
     * unrestricted or its list contains the period. A limited constant without that period is
     * skipped and the scan goes on, which is how a yearly report moves past CB_YB to CB_NB. Null
     * is returned when nothing matches.
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode, String taxLimit) {
        for (QxyPzlDmEnum dmEnum : values()) {
            if (dmEnum.getTemplateTypes().contains(declareTypeCode)) {
                List<String> taxLimits = dmEnum.getTaxLimits();
                // Testing for null first avoids calling contains on an absent list, and lets an
                // unrestricted constant match whatever the period is, even null.
                if (taxLimits == null) {
                    return dmEnum;
                }
                if (taxLimits.contains(taxLimit)) {
                    return dmEnum;
                }
            }
        }
        return null;
    }

    /**
     * Delegates using the period type's code, so a null period type throws NullPointerException
     * here.
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode, TaxPeriodType taxLimit) {
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit.getCode());
    }

}
