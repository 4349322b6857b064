/*
 * Holds shared helpers for Yzf calls. dealResponse turns a raw JSON reply into an ApiResult, and
 * buildRequestParamBySbbVo turns an SBMessageBaseVo into the qyId, kjnd, kjqj, nsqxdm and
 * tabIndCode parameters. For the fcs and cztdsys business types, kjqj in that map is then moved
 * back by a per-province offset from KJQJ_OFFSET_RULES, with the province found by
 * resolveProvinceCode. isHbTaxOffice is a separate lookup that checks an organization's direct or
 * top-level tax office against HB_TAX_OFFICE_NUMBER.
 */
package kd.taxc.tsate.msmessage.service.yzf;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.yzf.YzfMessageSendConstant;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.YzfDirectDeclareService;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 助手类
 */
public class YzfRequestHelper {

    private static final Log logger = LogFactory.getLog(YzfRequestHelper.class);

    /**HB税务机关编号*/
    public static final String HB_TAX_OFFICE_NUMBER = "11300000000";

    /**
     * 云账房会计期间非常规规则: Map&lt;省份区划, Map&lt;nsqxdm, 期间偏移&gt;&gt;
     * 特殊处理后的会计期间 = 实际会计期间 - 期间偏移（仅正整数生效）
     */
    private static final Map<String, Map<String, Integer>> KJQJ_OFFSET_RULES;

    static {
        // Each province key gets exactly one nsqxdm-to-offset pair. For example, "13" shifts only
        // when nsqxdm is "2", and every other nsqxdm for it leaves kjqj unchanged.
        Map<String, Map<String, Integer>> m = new HashMap<>(8);

        // 13/22/43: nsqxdm 为 2 时, 特殊处理后的会计期间 = 实际会计期间 - 1
        for (String area : Arrays.asList("13", "22", "43")) {
            m.put(area, Collections.singletonMap("2", 1));
        }

        // 51/12/62: nsqxdm 为 3 时, 特殊处理后的会计期间 = 实际会计期间 - 3
        for (String area : Arrays.asList("51", "12", "62")) {
            m.put(area, Collections.singletonMap("3", 3));
        }

        // 11/65: nsqxdm 为 3 时, 特殊处理后的会计期间 = 实际会计期间 - 2
        for (String area : Arrays.asList("11", "65")) {
            m.put(area, Collections.singletonMap("3", 2));
        }

        // The outer map is wrapped as unmodifiable, and the inner maps are singleton maps, which
        // are immutable too.
        KJQJ_OFFSET_RULES = Collections.unmodifiableMap(m);
    }

    public static ApiResult dealResponse(String response) {
        String message = ResManager.loadKDString("任务返回为空。", "YzfDirectDeclareService_24",
                "taxc-tsate-mservice", new Object[0]);
        // A blank reply becomes a failure with "3"/false and a localized empty-task message.
        if (StringUtils.isBlank(response)) {
            return CustomApiResult.dealResponse(null, message, "3", false);
        }
        Map<String, Object> responseMap = (Map) JsonUtil.fromJson(response, Map.class);
        message = responseMap.get("message") == null ? message : String.valueOf(responseMap.get("message"));
        // The code is compared as a String with "0". Anything else, including a missing code,
        // takes the failure branch.
        if ("0".equals(responseMap.get("code"))) {
            return CustomApiResult.dealResponse(responseMap, message, "4", true);
        } else {
            // This branch uses the raw message value, so a reply with no message yields the text
            // "null" rather than the fallback computed above.
            return CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
        }
    }

    /**
     * kjnd and kjqj come from the period end date skssqz, while nsqxdm is derived from both skssqq
     * and skssqz. A business type with no entry in the tax type map puts a null tabIndCode into
     * the map.
     */
    public static Map<String, Object> buildRequestParamBySbbVo(SBMessageBaseVo vo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("qyId", vo.getQybdid());
        paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz()));
        paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
        // 根据税款所属期起止获取纳税期限代码
        String nsqxdm = YzfDirectDeclareService.getTaxLimit(vo.getSkssqq(), vo.getSkssqz());
        paramMap.put("nsqxdm", nsqxdm); // 纳税期限代码
        // 业务类型的特殊处理，将业务类型由fcscztdsys转为对应的业务
        String businessType = YzfRequestHelper.dealSpecialTaxtype(vo);
        paramMap.put("tabIndCode", YzfMessageSendConstant.getTaxTypeMap().get(businessType));

        // fcs/cztdsys 会计期间非常规处理
        adjustKjqjForFcsCztdsys(vo, paramMap, businessType);
        return paramMap;
    }

    /**
     * Only "fcscztdsys" is narrowed, using the taxtype param. A missing taxtype becomes the string
     * "null" and throws a NumberFormatException. A taxtype matching neither category falls through
     * and returns "fcscztdsys" unchanged.
     */
    public static String dealSpecialTaxtype(SBMessageBaseVo vo) {
        if ("fcscztdsys".equals(vo.getBusinessType())) {
            Long taxtype = Long.parseLong(String.valueOf(vo.getParams().get("taxtype")));
            if (TaxCategoryEnum.FCS.getId().equals(taxtype)) {
                return "fcs";
            } else if (TaxCategoryEnum.CZTDSYS.getId().equals(taxtype)) {
                return "cztdsys";
            }
        }
        return vo.getBusinessType();
    }

    /**
     * 是否为HB税务机关（含按顶级税务机关判断）
     */
    public static boolean isHbTaxOffice(String org) {
        // The org string is parsed as a long. The tax office's own number is checked first, and
        // the top-level office is looked up only when that number differs.
        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(org)).getData();
        String number = taxMain.getString("taxoffice.number");
        if (HB_TAX_OFFICE_NUMBER.equals(number)) {
            return true;
        }
        String officeId = taxMain.getString("taxoffice.id");
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        Long topTaxofficeId = cfg.getTopTaxofficeId(Long.valueOf(officeId));
        Map<String, Object> taxOfficeInfo = cfg.getTaxofficeInfo(topTaxofficeId);
        // A null or empty office-info map counts as not matching.
        if (taxOfficeInfo != null && !taxOfficeInfo.isEmpty()) {
            String taxOfficeNumber = (String) taxOfficeInfo.get("number");
            return HB_TAX_OFFICE_NUMBER.equals(taxOfficeNumber);
        }
        return false;
    }

    /**
     * 解析省份/行政区划编码，返回云账房有效的两位区划。
     * 优先使用已有的 areaCode；sbdq 为空时通过 nsrsbh 补全，再映射为行政区划并截取前两位。
     *
     * @param vo 申报消息对象
     * @param paramMap 已构建的请求参数，可能包含 areaCode
     * @return 两位区划编码，失败时返回 null
     */
    public static String resolveProvinceCode(SBMessageBaseVo vo, Map<String, Object> paramMap) {
        // A non-blank areaCode already in the map wins and is returned exactly as stored, without
        // being cut to two characters.
        if (paramMap != null) {
            Object exist = paramMap.get("areaCode");
            if (exist != null && StringUtils.isNotBlank(String.valueOf(exist))) {
                return String.valueOf(exist);
            }
        }

        String sbdq = vo.getSbdq();
        // The literal text "null" is treated the same as a blank value.
        if (StringUtils.isBlank(sbdq) || "null".equals(sbdq)) {
            String nsrsbh = vo.getNsrsbh();
            if (nsrsbh != null) {
                DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(nsrsbh);
                if (obj != null) {
                    sbdq = obj.getString("xzqh");
                    // Writes the resolved value back into vo, so later calls on the same object
                    // skip this lookup.
                    vo.setSbdq(sbdq);
                }
            }
        }

        // Returns the first two characters of the mapped code, so a one-character mapped value
        // would throw. An sbdq with no mapping gives null.
        String xzqh = (String) YzfMessageSendConstant.getXzqhMap().get(sbdq);
        return StringUtils.isNotBlank(xzqh) ? xzqh.substring(0, 2) : null;
    }

    /**
     * 对fcs/cztdsys业务类型的会计期间进行非常规处理
     *
     * @param vo 申报消息对象
     * @param paramMap 已构建的请求参数
     * @param fcsOrCztdsys 业务类型（"fcs" 或 "cztdsys"）
     */
    public static void adjustKjqjForFcsCztdsys(SBMessageBaseVo vo, Map<String, Object> paramMap, String fcsOrCztdsys) {
        // Each guard below returns and leaves the map untouched. Only a successful parse and a
        // kjqj above the offset change anything.
        if (paramMap == null) {
            return;
        }
        // 仅处理 fcs/cztdsys 业务类型
        if (!"fcs".equals(fcsOrCztdsys) && !"cztdsys".equals(fcsOrCztdsys)) {
            return;
        }

        // 通过resolveProvinceCode获取省份区划
        String province = resolveProvinceCode(vo, paramMap);
        if (province == null) {
            return;
        }

        // 查找行政区划对应的规则映射
        Map<String, Integer> rule = KJQJ_OFFSET_RULES.get(province);
        if (rule == null) {
            return;
        }

        // 从paramMap获取已确定的nsqxdm和kjqj
        Object nsqxdmObj = paramMap.get("nsqxdm");
        Object kjqjObj = paramMap.get("kjqj");
        if (nsqxdmObj == null || kjqjObj == null) {
            return;
        }

        // The offset is keyed by nsqxdm as a string. For example, province "51" with nsqxdm "3"
        // gives 3, while province "51" with nsqxdm "2" gives null and returns.
        Integer offset = rule.get(String.valueOf(nsqxdmObj));
        if (offset == null || offset <= 0) {
            return;
        }

        // 解析kjqj为整数
        int kjqj;
        try {
            // String.valueOf lets kjqj be parsed whatever type getMonthOfDate stored in the map.
            kjqj = Integer.parseInt(String.valueOf(kjqjObj));
        } catch (NumberFormatException e) {
            logger.warn("yzf kjqj解析失败，跳过特殊处理: kjqj=" + kjqjObj);
            return;
        }

        // Keeps the result at 1 or more. For example, offset 3 with kjqj 3 would give 0, so kjqj
        // is left unchanged.
        if (kjqj <= offset) {
            return;
        }

        // Examples: province "51", nsqxdm "3", kjqj 6 gives 3; province "11", nsqxdm "3", kjqj 12
        // gives 10. The Integer result replaces the earlier kjqj value.
        int adjusted = kjqj - offset;
        paramMap.put("kjqj", adjusted);
        logger.info("yzf kjqj特殊处理: province=" + province
                + ", nsqxdm=" + nsqxdmObj
                + ", businessType=" + fcsOrCztdsys
                + ", kjqj: " + kjqj + " -> " + adjusted);
    }
}
