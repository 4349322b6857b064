/*
 * Gathers configuration for declarations and taxpayers by chaining queries. getDeclareOrg resolves
 * a declaration id to its org, getAreaInfoByOrg picks the area row for that org, and getChannel
 * finds the enabled channel row that covers the org's top tax office. getAreaInfoByNsrsbh reaches
 * the same area logic through the taxpayer's unifiedsocialcode. getCommonConfigInfo reads every
 * parameter setting through TsateParamSettingUtil. Nothing is cached, so each call queries again.
 */
package kd.taxc.tsate.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * Shared configuration lookups: the parameter settings, the area of a taxpayer or declaration
 * (from its org's special login config or top tax office), and the channel config of a
 * declaration (the enabled tsate_declare_channel row that covers the top tax office of the
 * declaration's org).
 */
public class CommonInfoUtil {

    private static final String PARAM_ENTITY = "tsate_param_setting";
    private static final String TAXORG_ENTITY = "bastax_taxorg";
    private static final String DECLARE_MAIN_ENTITY = "tctb_declare_main";
    private static final String CONFIG_ENTITY = "tsate_declare_config";
    private static final String AREA_ENTITY = "tsate_area";
    private static final String CHANNEL_ENTITY = "tsate_declare_channel";
    private static final String AREA_FIELDS = "id,xzqh,qxynumber,isspecial";

    private CommonInfoUtil() {
    }

    /**
     * Every parameter setting, key to usable (decrypted) value.
     */
    public static Map<String, String> getCommonConfigInfo() {
        // The initial capacity of 32 only sizes the map; the result holds one entry for each
        // setting with a non-null key.
        Map<String, String> result = new HashMap<>(32);
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM_ENTITY, "id,key,value,type", new QFilter[0]);
        for (DynamicObject row : rows) {
            String key = row.getString("key");
            if (key != null) {
                // Values come from TsateParamSettingUtil.getValue rather than the raw value
                // column, and for a repeated key the last row returned wins because put
                // overwrites.
                result.put(key, TsateParamSettingUtil.getValue(row));
            }
        }
        return result;
    }

    /**
     * Area row (id, xzqh, qxynumber, isspecial) of the declaration's org, or null.
     */
    public static DynamicObject getAreaInfo(Long sbbId) {
        Long orgId = getDeclareOrg(sbbId);
        return orgId == null ? null : getAreaInfoByOrg(orgId);
    }

    /**
     * Area row (id, xzqh, qxynumber, isspecial) of the taxpayer's org, or null.
     */
    public static DynamicObject getAreaInfoByNsrsbh(String nsrsbh) {
        // Identifiers that EmptyCheckUtils judges empty return null without any query.
        if (EmptyCheckUtils.isEmpty(nsrsbh)) {
            return null;
        }
        DynamicObject taxorg = QueryServiceHelper.queryOne(TAXORG_ENTITY, "org",
                new QFilter[]{new QFilter("unifiedsocialcode", "=", nsrsbh)});
        // A missing tax org row or a zero org id ends the lookup with null.
        if (taxorg == null || taxorg.getLong("org") == 0L) {
            return null;
        }
        return getAreaInfoByOrg(taxorg.getLong("org"));
    }

    /**
     * Channel config row of the declaration with its declarechannel (id, number), or null.
     */
    public static DynamicObject getChannel(Long sbbId) {
        Long orgId = getDeclareOrg(sbbId);
        if (orgId == null) {
            return null;
        }
        // The batch lookup is called with a one-element list and read back by orgId; a missing
        // entry means no top tax office and therefore no channel.
        Long topTaxOfficeId = TsateCommonConfig.getInstance().getTopTaxofficeId(Collections.singletonList(orgId)).get(orgId);
        if (topTaxOfficeId == null) {
            return null;
        }
        // The channel is matched only by the enabled flag and the top tax office, so orgs that
        // share a top office get the same channel row.
        return BusinessDataServiceHelper.loadSingle(CHANNEL_ENTITY, "id,declarechannel",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("taxorgancopy.fbasedataid", "=", topTaxOfficeId)});
    }

    /**
     * Shared first step of getAreaInfo and getChannel: a null id, a missing declaration or a zero
     * org all give null.
     */
    private static Long getDeclareOrg(Long sbbId) {
        if (sbbId == null) {
            return null;
        }
        DynamicObject declare = QueryServiceHelper.queryOne(DECLARE_MAIN_ENTITY, "org",
                new QFilter[]{new QFilter("id", "=", sbbId)});
        if (declare == null || declare.getLong("org") == 0L) {
            return null;
        }
        return declare.getLong("org");
    }

    /**
     * The location of the org's enabled special config (specificsubjectlogin, with its own tax office
     * location), else the area of the org's top tax office, as QxyCommonService.getQxyAreaCodeByDeclareConfig.
     */
    private static DynamicObject getAreaInfoByOrg(Long orgId) {
        // Enabled configs are checked in query order; the first one with specificsubjectlogin set
        // and a non-zero taxofficelocation decides the area, and the top tax office path is then
        // skipped.
        for (DynamicObject config : QueryServiceHelper.query(CONFIG_ENTITY, "id,taxofficelocation,specificsubjectlogin",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")})) {
            if (config.getBoolean("specificsubjectlogin") && config.getLong("taxofficelocation") != 0L) {
                return QueryServiceHelper.queryOne(AREA_ENTITY, AREA_FIELDS,
                        new QFilter[]{new QFilter("id", "=", config.getLong("taxofficelocation"))});
            }
        }
        // Fallback path: the org's top tax office under the mainland taxation system is mapped to
        // an area code, and the area row is then found by xzqh.
        Long topTaxOfficeId = TsateCommonConfig.getInstance().getTopTaxofficeId(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
        // valueOfTaxofficeId takes the office id as text; when no mapping is found the method
        // returns null without querying the area.
        TaxOfficeAreaMapEnum area = TaxOfficeAreaMapEnum.valueOfTaxofficeId(String.valueOf(topTaxOfficeId));
        return area == null ? null : QueryServiceHelper.queryOne(AREA_ENTITY, AREA_FIELDS,
                new QFilter[]{new QFilter("xzqh", "=", area.getAreaCode())});
    }
}
