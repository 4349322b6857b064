/*
 * Two read-only lookup tables for the yzf channel, built once when the class loads. The region map
 * sends each listed code to the same code, so a code outside the list returns null from get. The
 * declaration-type map gives the report name to send.
 */
package kd.taxc.tsate.common.constant.yzf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables of the yzf channel: region code to yzf area code, declaration type to the yzf
 * report name.
 */
public class YzfMessageSendConstant {

    private static final Map<String, Object> XZQH_MAP;
    private static final Map<String, Object> TAX_TYPE_MAP;

    static {
        // Capacity 64 holds the 36 region codes without a resize.
        Map<String, Object> xzqh = new HashMap<>(64);
        String[] areas = {"110000", "120000", "130000", "140000", "150000", "210000", "210200", "220000",
                "230000", "310000", "320000", "330000", "330200", "340000", "350000", "350200", "360000",
                "370000", "370200", "410000", "420000", "430000", "440000", "440300", "450000", "460000",
                "500000", "510000", "520000", "530000", "540000", "610000", "620000", "630000", "640000",
                "650000"};
        for (String area : areas) {
            // Key and value are the same, so the map acts as a whitelist: "110000" maps to
            // "110000".
            xzqh.put(area, area);
        }
        XZQH_MAP = Collections.unmodifiableMap(xzqh);

        Map<String, Object> taxType = new HashMap<>(64);
        // The three zzsybnsr variants share one report name, as do the other groups with equal
        // values.
        taxType.put("zzsybnsr", "增值税及附加税费申报表（一般纳税人适用）");
        taxType.put("zzsybnsr_ybhz", "增值税及附加税费申报表（一般纳税人适用）");
        taxType.put("zzsybnsr_hz_zjg", "增值税及附加税费申报表（一般纳税人适用）");
        taxType.put("zzsxgmnsr", "增值税及附加税费申报表（小规模纳税人适用）");
        taxType.put("qysdsjb", "企业所得税月（季）度预缴纳税申报表（A类）");
        taxType.put("qysdsnb", "企业所得税年度纳税申报表（A类）");
        taxType.put("yhs", "印花税申报表");
        taxType.put("fcs", "房产税申报表");
        taxType.put("cztdsys", "城镇土地使用税申报表");
        taxType.put("fcscztdsys", "城镇土地使用税 房产税税源明细表");
        taxType.put("ccs", "车船税申报表");
        taxType.put("tdzzs", "土地增值税申报表");
        taxType.put("tcept", "环境保护税申报表");
        taxType.put("szys", "水资源税申报表");
        taxType.put("FR0001", "小企业会计准则财务报表");
        taxType.put("FR0002", "企业会计准则财务报表");
        taxType.put("FR0003", "企业会计制度财务报表");
        taxType.put("whsyjsf", "文化事业建设费申报表");
        taxType.put("xfsjfj", "消费税及附加税费申报表");
        taxType.put("qtsf_tysbb", "通用申报表");
        taxType.put("qtsf_fsstysbb", "非税收入通用申报表");
        taxType.put("totf_cjrjybzj", "残疾人就业保障金申报表");
        // Both maps are unmodifiable, so callers cannot change the shared tables.
        TAX_TYPE_MAP = Collections.unmodifiableMap(taxType);
    }

    private YzfMessageSendConstant() {
    }

    public static Map<String, Object> getXzqhMap() {
        return XZQH_MAP;
    }

    public static Map<String, Object> getTaxTypeMap() {
        return TAX_TYPE_MAP;
    }
}
