/*
 * Records, for each document kind keyed by a voucher code, where a date field sits inside its
 * data: rootNode names the top node and subPath gives the dotted path to the field. In every
 * constant, subPath begins with the root node followed by a dot. A static map built when the class
 * loads lets getByDm find a constant by code without a scan.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.HashMap;
import java.util.Map;

public enum QxyPdfSbrqEnum {
    YB_DATA_MAIN("BDA0610606",
            "zzssyyybnsrzb",
            "zzssyyybnsrzb.sbbhead.sbrq1",
            "一般纳税人增值税"),
    YB_DATA_FJS("BDA0610606",
            "fjssbb",
            "fjssbb.fjsnsrxxForm.sbrq1",
            "一般纳税人增值税附加税"),
    XGM_DATA_MAIN("BDA0610611",
            "zzssyyxgmnsr",
            "zzssyyxgmnsr.sbbhead.sbrq1",
            "小规模纳税人增值税"),
    XGM_DATA_FJS("BDA0610611",
            "fjssbb",
            "fjssbb.fjsnsrxxForm.sbrq1",
            "小规模纳税人增值税附加税"),
    SDS_DATA_MAIN("BDA0610994",
            "a200000Ywbd",
            "a200000Ywbd.nsrxxForm.sbrq1",
            "企业所得税月（季）度预缴（A类）"),
    WHSYJS_DATA_MAIN("BDA0610334",
            "whsyjsfsbbygz",
            "whsyjsfsbbygz.sbbhead.sbrq1",
            "文化事业建设费"),
    WHSYJS_DATA_KCQD("BDA0610334",
            "ysfwxmjcqdGrid",
            "ysfwxmjcqdGrid.sbrq1",
            "文化事业建设费扣除项目清单"),
    YHS_DATA_JMX("BDA0610794",
            "cchxwjm",
            "cchxwjm.sbrq1",
            "印花税减免信息表"),
    YHS_DATA_SB("BDA0610794",
            "cchxwsb",
            "cchxwsb.sbrq1",
            "印花税申报明细表"),
    DKDJ_MAIN("BDA0610069",
            "dkdjdsdjskbgb",
            "dkdjdsdjskbgb.nsrxxForm.sbrq",
            "代扣代缴税款报告表"),
    DKDJ_DKDSZY("BDA0610069",
            "dkdjdsdjdkdszy",
            "dkdjdsdjdkdszy.nsrxxForm.sbrq",
            "代扣代缴税款缴款书（代扣代收专用）");
    private final String yzpzzlDm;
    private final String rootNode;
    private final String subPath;
    private final String desc;

    /**
     * Holds one entry per distinct code, so where two constants share a code, only one of them can
     * be found through getByDm.
     */
    private static final Map<String, QxyPdfSbrqEnum> CACHE = new HashMap<>();

    static {
        // Later puts overwrite earlier ones, so the last declared constant for a code wins:
        // "BDA0610606" maps to YB_DATA_FJS rather than YB_DATA_MAIN, and "BDA0610069" maps to
        // DKDJ_DKDSZY.
        for (QxyPdfSbrqEnum e : QxyPdfSbrqEnum.values()) {
            QxyPdfSbrqEnum.CACHE.put(e.yzpzzlDm, e);
        }
    }

    QxyPdfSbrqEnum(String yzpzzlDm, String rootNode, String subPath, String desc) {
        this.yzpzzlDm = yzpzzlDm;
        this.rootNode = rootNode;
        this.subPath = subPath;
        this.desc = desc;
    }

    /**
     * Returns null for a code that was never stored, and also for null, since no null key was put
     * into the map.
     */
    public static QxyPdfSbrqEnum getByDm(String yzpzzlDm) {
        return QxyPdfSbrqEnum.CACHE.get(yzpzzlDm);
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public String getRootNode() {
        return rootNode;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getDesc() {
        return desc;
    }
}
