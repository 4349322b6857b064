/*
 * Builds, in one pass, the enabled channel configs that apply to each org, then answers
 * per-declare-type channel lookups from that map. getChannelConfigByOrgId resolves every org's top
 * tax office through TsateCommonConfig and loads all enabled tsate_declare_channel rows once. For
 * each org it keeps the configs whose tax office is that top office. getChannelNumberFromConfig
 * reads only the map returned by the first method, so it must be given that result.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;

/**
 * Channel configs per org, loaded once for many orgs (used by data upgrades).
 * Inner map of an org: "topTaxofficeId" and "channels" (List of maps with "number" and
 * "declaretypes", the template type numbers of the config; empty means every type).
 */
public class TsateChannelDbBusiness {

    public static Map<Long, Map<String, Object>> getChannelConfigByOrgId(List<Long> orgIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Duplicates and nulls are dropped while the caller's order is kept, so the top-office
        // lookup and the loop see each org once.
        Set<Long> distinct = new LinkedHashSet<>(orgIds);
        distinct.remove(null);
        Map<Long, Long> topMap = TsateCommonConfig.getInstance().getTopTaxofficeId(new java.util.ArrayList<>(distinct));
        DynamicObjectCollection channelDyns = QueryServiceHelper.query("tsate_declare_channel",
                "id,declarechannel.number,taxorgancopy.fbasedataid,declaretype.number",
                new QFilter[]{new QFilter("enable", "=", "1")});
        for (Long orgId : distinct) {
            Long top = topMap.get(orgId);
            // Orgs without a top tax office get no entry at all, so getChannelNumberFromConfig
            // returns null for them.
            if (top == null) {
                continue;
            }
            Map<String, Map<String, Object>> channels = new java.util.LinkedHashMap<>();
            for (DynamicObject channelDyn : channelDyns) {
                // The query is made once for all orgs and filtered here row by row in memory. The
                // primitive long is compared with top after unboxing it.
                if (channelDyn.getLong("taxorgancopy.fbasedataid") != top) {
                    continue;
                }
                String number = channelDyn.getString("declarechannel.number");
                // Several rows can carry the same config id, so rows are merged by the id as text.
                // The first row of a config fixes its number, and later rows only add declare
                // types.
                Map<String, Object> channel = channels.computeIfAbsent(channelDyn.getLong("id") + "", k -> {
                    Map<String, Object> m = new HashMap<>(4);
                    m.put("number", number);
                    m.put("declaretypes", new LinkedHashSet<String>());
                    return m;
                });
                String declareType = channelDyn.getString("declaretype.number");
                // Null or empty declare types are not added. A config whose rows carry none keeps
                // an empty set, which the lookup treats as covering every type.
                if (declareType != null && !declareType.isEmpty()) {
                    ((Set<String>) channel.get("declaretypes")).add(declareType);
                }
            }
            Map<String, Object> config = new HashMap<>(4);
            config.put("topTaxofficeId", top);
            config.put("channels", new java.util.ArrayList<>(channels.values()));
            result.put(orgId, config);
        }
        return result;
    }

    /**
     * Channel number of the config that names the declare type, else of the first config
     * without declare types; null when none.
     */
    public static String getChannelNumberFromConfig(Long orgId, String declareTypeNumber, Map<Long, Map<String, Object>> config) {
        if (config == null || orgId == null || config.get(orgId) == null) {
            return null;
        }
        List<Map<String, Object>> channels = (List<Map<String, Object>>) config.get(orgId).get("channels");
        if (channels == null) {
            return null;
        }
        // Example: channels are A {X}, B {} and C {Y}. Type Y gives C. Type Z or a null type gives
        // B, the first config with no types. Without an empty-typed config, Z gives null.
        String fallback = null;
        for (Map<String, Object> channel : channels) {
            Set<String> types = (Set<String>) channel.get("declaretypes");
            // An exact match returns at once, so it wins over an earlier config with no types.
            if (declareTypeNumber != null && types.contains(declareTypeNumber)) {
                return (String) channel.get("number");
            }
            if (types.isEmpty() && fallback == null) {
                fallback = (String) channel.get("number");
            }
        }
        return fallback;
    }
}
