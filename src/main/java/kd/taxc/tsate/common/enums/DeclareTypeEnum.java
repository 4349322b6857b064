/*
 * Maps each declaration template type code to a fixed display name. valueOfCode resolves a stored
 * code by scanning the constants in declaration order and comparing codes exactly. getNameByCode
 * wraps that lookup so that an unknown code yields an empty string instead of null.
 */
package kd.taxc.tsate.common.enums;

/**
 * Declaration template types; the code is the template type number (templateTypeId).
 */
public enum DeclareTypeEnum {
    ZZSYBNSR("zzsybnsr", "增值税一般纳税人申报表"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "增值税一般纳税人汇总申报表"),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "增值税一般纳税人汇总纳税总机构申报表"),
    ZZSXGMNSR("zzsxgmnsr", "增值税小规模纳税人申报表"),
    QYSDSJB("qysdsjb", "企业所得税季报"),
    QYSDSNB("qysdsnb", "企业所得税年报"),
    QYSDSNB_FZJG("qysdsnb_fzjg", "企业所得税年报分支机构"),
    YHS("yhs", "印花税"),
    /**
     * The code here is "yhshb", not the constant name, so look it up with valueOfCode rather than
     * Enum.valueOf; the same holds for CCXWS_FCJTDSYS, whose code is "fcscztdsys".
     */
    CCXWS_YHSHB("yhshb", "印花税合并申报"),
    CCXWS_FCJTDSYS("fcscztdsys", "房产税和城镇土地使用税"),
    CCXWS_FCS("fcs", "房产税"),
    CCXWS_CZTDSYS("cztdsys", "城镇土地使用税"),
    CCXWS_CCS("ccs", "车船税"),
    CCXWS_TDZZS("tdzzs", "土地增值税"),
    TCEPT("tcept", "环境保护税"),
    TCVVT("tcvvt", "车辆购置税"),
    /**
     * The FR codes are upper case and matching is case sensitive, so "fr0001" finds nothing.
     */
    FR0001("FR0001", "财务报表（小企业会计准则）"),
    FR0002("FR0002", "财务报表（企业会计准则）"),
    FR0003("FR0003", "财务报表（企业会计制度）"),
    FR0004("FR0004", "财务报表（政府会计准则）"),
    FR0011("FR0011", "财务报表（民间非营利组织会计制度）"),
    QTSF_TYSBB("qtsf_tysbb", "通用申报表"),
    QTSF_FSSTYSBB("qtsf_fsstysbb", "非税收入通用申报表"),
    WHSYJSF("whsyjsf", "文化事业建设费"),
    XFSJFJ("xfsjfj", "消费税及附加"),
    TOTF_CJRJYBZJ("totf_cjrjybzj", "残疾人就业保障金"),
    ZDSYBS_YD("zdsybs_yd", "重点税源月度报送"),
    ZDSYBS_JD("zdsybs_jd", "重点税源季度报送"),
    SZYS("szys", "水资源税"),
    DKDJ("dkdj", "代扣代缴"),
    KJQYSDS("kjqysds", "扣缴企业所得税");

    private final String code;
    private final String name;

    DeclareTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan using String.equals on each constant's code; a null or unknown code returns null
     * rather than throwing.
     */
    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static String getNameByCode(String code) {
        DeclareTypeEnum e = valueOfCode(code);
        return e == null ? "" : e.name;
    }
}
