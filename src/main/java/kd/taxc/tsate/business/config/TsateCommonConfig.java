/*
 * Central access to module settings: decoded parameter values, the mock switch, the suppliers
 * enabled for an org, and the tax office hierarchy. An org is resolved to its tax main's tax
 * office, which is walked up to its top-level ancestor. That top office is then matched against
 * the tax organ copies on the enabled channel configs. Every call queries the database, and
 * nothing is cached between calls.
 */
package kd.taxc.tsate.business.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * Shared settings of the module: values of tsate_param_setting, the mock switch, the suppliers
 * enabled for an org (channel configs per top tax office) and the tax office hierarchy.
 */
public class TsateCommonConfig {

    private static final String PARAM_ENTITY = "tsate_param_setting";
    private static final String CHANNEL_ENTITY = "tsate_declare_channel";
    private static final String TAX_ORGAN_ENTITY = "bastax_taxorgan";
    private static final String TAX_MAIN_ENTITY = "tctb_tax_main";
    /** 挡板开关 */
    private static final String MOCK_KEY = "tsate_mock_enable";

    /**
     * The singleton holds no fields, so it only groups the methods; every call reads the database
     * again.
     */
    private static final TsateCommonConfig INSTANCE = new TsateCommonConfig();

    private TsateCommonConfig() {
    }

    public static TsateCommonConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Decoded value of the setting with this key, null when absent.
     */
    public String getPramSettingValue(String key) {
        DynamicObject obj = QueryServiceHelper.queryOne(PARAM_ENTITY, "id,key,value,type",
                new QFilter[]{new QFilter("key", "=", key)});
        if (obj == null) {
            return null;
        }
        // Decoding the stored value, according to its type column, is left to
        // TsateParamSettingUtil.
        return TsateParamSettingUtil.getValue(obj);
    }

    /**
     * On when the mock setting is "1", "true" or "on".
     */
    public boolean tsateMockEnable() {
        String value = getPramSettingValue(MOCK_KEY);
        // The constants are on the left, so a null value gives false without an exception.
        // Example: "TRUE" or "On" enable the mock, while "yes" does not.
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /**
     * Suppliers of the enabled channel configs that cover the org's top tax office.
     */
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        Set<SupplierEnum> suppliers = new LinkedHashSet<>(8);
        // Reuses the list overload, so an org without a tax main or without a tax office yields an
        // empty set.
        Map<Long, Long> topMap = getTopTaxofficeId(java.util.Collections.singletonList(orgId));
        Long topTaxofficeId = topMap.get(orgId);
        if (topTaxofficeId == null) {
            return suppliers;
        }
        // Only enabled configs ("1") whose tax organ copy holds the top tax office are considered.
        DynamicObjectCollection channelDyns = QueryServiceHelper.query(CHANNEL_ENTITY,
                "id,declarechannel.id,declarechannel.number,taxorgancopy.fbasedataid",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("taxorgancopy.fbasedataid", "=", topTaxofficeId)});
        for (DynamicObject channelDyn : channelDyns) {
            // Channel numbers unknown to SupplierEnum are skipped, and the LinkedHashSet keeps
            // each supplier once, in the order first seen.
            SupplierEnum supplier = SupplierEnum.valueOfCode(channelDyn.getString("declarechannel.number"));
            if (supplier != null) {
                suppliers.add(supplier);
            }
        }
        return suppliers;
    }

    /**
     * Top-level ancestor of the tax office (itself when it has no parent), null for null.
     */
    public Long getTopTaxofficeId(Long taxOfficeId) {
        // An id of 0 is treated like null, because 0 also marks "no parent" in the walk below.
        if (taxOfficeId == null || taxOfficeId == 0L) {
            return null;
        }
        Long current = taxOfficeId;
        // One query per level. Example: office 3 with parent 2, parent 1, parent 0 returns 1. An
        // id with no bastax_taxorgan row is returned as it is.
        while (true) {
            DynamicObject dyn = QueryServiceHelper.queryOne(TAX_ORGAN_ENTITY, "id,parent.id",
                    new QFilter[]{new QFilter("id", "=", current)});
            if (dyn == null || dyn.getLong("parent.id") == 0L) {
                return current;
            }
            current = dyn.getLong("parent.id");
        }
    }

    /**
     * For each org the top tax office of its tax main; orgs without one are absent.
     */
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection taxMains = QueryServiceHelper.query(TAX_MAIN_ENTITY, "orgid,taxoffice.id",
                new QFilter[]{new QFilter("orgid", "in", new ArrayList<>(orgIds))});
        for (DynamicObject taxMain : taxMains) {
            long taxofficeId = taxMain.getLong("taxoffice.id");
            // Tax mains without a tax office are skipped, so their org stays absent unless another
            // tax main of the same org has one.
            if (taxofficeId == 0L) {
                continue;
            }
            Long top = getTopTaxofficeId(taxofficeId);
            if (top != null) {
                // With several tax mains for one org, the first one in query order with a tax
                // office wins.
                result.putIfAbsent(taxMain.getLong("orgid"), top);
            }
        }
        return result;
    }

    /**
     * Top tax office of the org's tax main in the given taxation system; null when none.
     */
    public Long getTopTaxofficeId(Long orgId, Long taxationSysId) {
        if (orgId == null) {
            return null;
        }
        DynamicObjectCollection taxMains = QueryServiceHelper.query(TAX_MAIN_ENTITY, "orgid,taxoffice.id,taxationsys.id",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        DynamicObject taxMain = null;
        for (DynamicObject dyn : taxMains) {
            long sysId = dyn.getLong("taxationsys.id");
            // a tax main without a taxation system counts as the mainland one
            if (taxationSysId == null || sysId == taxationSysId || (sysId == 0L && taxMain == null)) {
                taxMain = dyn;
                if (taxationSysId == null || sysId == taxationSysId) {
                    break;
                }
            }
        }
        // A chosen tax main without a tax office gives null rather than a top office.
        if (taxMain == null || taxMain.getLong("taxoffice.id") == 0L) {
            return null;
        }
        return getTopTaxofficeId(taxMain.getLong("taxoffice.id"));
    }

    /**
     * id, number and name of the tax office; empty map when unknown.
     */
    public Map<String, Object> getTaxofficeInfo(Long taxOfficeId) {
        // An unknown or null id returns the empty map instead of null, so callers must check for
        // missing keys.
        Map<String, Object> info = new HashMap<>(4);
        if (taxOfficeId == null) {
            return info;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne(TAX_ORGAN_ENTITY, "id,number,name",
                new QFilter[]{new QFilter("id", "=", taxOfficeId)});
        if (dyn != null) {
            info.put("id", dyn.getLong("id"));
            info.put("number", dyn.getString("number"));
            info.put("name", dyn.getString("name"));
        }
        return info;
    }
}
